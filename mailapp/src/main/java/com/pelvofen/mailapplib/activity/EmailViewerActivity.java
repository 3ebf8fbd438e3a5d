/*
 * Shows an email by adding EmailViewerFragment to the frame layout with the launch extras as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.EmailViewerFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

public class EmailViewerActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar ab = getSupportActionBar();
    // A saved state means the fragment manager restores the viewer, so no second one is added.
    if (savedInstanceState == null) {
      Fragment fragment = new EmailViewerFragment();
      Bundle args = getIntent().getExtras();
      if (args != null) {
        fragment.setArguments(args);
        // Up navigation stays off unless the caller passes display_home_as_up_enabled as true, and
        // this check happens only on first creation.
        if (args.getBoolean("display_home_as_up_enabled", false)) {
          ab.setDisplayHomeAsUpEnabled(true);
        }
      }
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(IdIds.frg_container, fragment);
      ft.commit();
    }
  }
}
