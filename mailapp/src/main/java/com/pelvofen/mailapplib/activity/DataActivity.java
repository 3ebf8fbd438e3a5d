/*
 * Works as a single-fragment screen: on first creation it adds one fragment to the frame
 * container, and on recreation it relies on the copy the fragment manager restores.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.DataFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

/**
 * Hosts DataFragment under the data alerts title, passing the launch extras through unchanged.
 */
public class DataActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(StringIds.cellular_data_alerts);
    // Adding the fragment again after recreation would place a second fragment in the same
    // container.
    if (savedInstanceState == null) {
      Bundle arguments = getIntent().getExtras();
      Fragment fragment = new DataFragment();
      fragment.setArguments(arguments);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // No tag is given, so the fragment can be found only through its container id.
      ft.add(IdIds.frg_container, fragment);
      ft.commit();
    }
  }
}
