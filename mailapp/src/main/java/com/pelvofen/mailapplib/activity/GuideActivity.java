/*
 * A single WebView screen. onCreate sets up the action bar and loads the page once, and the up
 * arrow is routed through goBack to finish the activity.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

/**
 * Shows the guide from AppConfig.guideUrl, reusing the release notes layout.
 */
public class GuideActivity extends BaseActivity {

  private void goBack() {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_release_notes);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    // The title is passed as a string resource id directly, where FaqActivity resolves it with
    // getString first.
    actionBar.setTitle(StringIds.guide);
    WebView wv = findViewById(IdIds.wbv);
    // The WebView is not kept in a field, so nothing here reloads the page after create.
    wv.loadUrl(AppConfig.guideUrl);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up just finishes this screen instead of navigating to a parent.
    if (id == android.R.id.home) {
      goBack();
      return true;
    }
    // Other items are left to the superclass handling.
    return super.onOptionsItemSelected(item);
  }

}
