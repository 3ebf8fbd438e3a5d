/*
 * Shows the fixed video layout with an up arrow in the toolbar; it reads no intent data and does
 * nothing else.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Video screen
 */
public class VideoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_video);
        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
    }
}
