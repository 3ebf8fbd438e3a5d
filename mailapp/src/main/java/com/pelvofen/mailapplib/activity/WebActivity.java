/*
 * Shows the page named by the url extra in a WebView, and sets the toolbar title from the subtitle
 * extra when one is passed.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Web viewer (webview).
 */
public class WebActivity extends BaseActivity {

    private void finishWeb() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_web);
        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        WebView webView = findViewById(IdIds.wbv);
        final Intent intent = getIntent();
        // The toolbar title is left unchanged when no subtitle extra is passed.
        if (intent.hasExtra("subtitle")) {
            toolbar.setTitle(intent.getStringExtra("subtitle"));
        }
        // The page loads once, at creation; no other extras are read.
        webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just finishes this screen and returns to whatever started it,
        // instead of default up navigation. Other items go to the superclass.
        if (id == android.R.id.home) {
            finishWeb();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
