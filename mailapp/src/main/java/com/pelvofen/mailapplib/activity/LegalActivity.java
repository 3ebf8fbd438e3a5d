/*
 * Sets the layout and turns on the up arrow. With no options handler of its own, the up tap is
 * left to the superclass.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Static legal screen; everything comes from its layout.
 */
public class LegalActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_legal);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }
}
