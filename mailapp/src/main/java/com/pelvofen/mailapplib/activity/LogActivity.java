/*
 * Hosts LogFragment in the frame layout with an up button, passing the launch extras through and
 * tagging the fragment "logFragment".
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.LogFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

public class LogActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate, so any use of autoSetup inside BaseActivity's onCreate already
    // sees false.
    autoSetup = false;
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    // The fragment is added only without saved state, because on recreation the fragment manager
    // restores it.
    if (savedInstanceState == null) {
      Fragment fragment = new LogFragment();
      Bundle arguments = getIntent().getExtras();
      fragment.setArguments(arguments);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(IdIds.frg_container, fragment, "logFragment");
      ft.commit();
    }
  }
}
