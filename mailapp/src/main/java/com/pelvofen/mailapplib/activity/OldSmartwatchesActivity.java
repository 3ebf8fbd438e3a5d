/*
 * Adds one fragment to the frame layout with an up button on first creation, and passes the launch
 * extras as its arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.OldSmartwatchesFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Hosts OldSmartwatchesFragment, using the name "AdvancedFragment", which differs from the class name.
 */
public class OldSmartwatchesActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    // On recreation, the restored fragment is kept and no new one is added.
    if (savedInstanceState == null) {
      Bundle arguments = getIntent().getExtras();
      Fragment fragment = new OldSmartwatchesFragment();
      fragment.setArguments(arguments);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // Any lookup of this fragment by tag must use this name, not the class name.
      ft.add(IdIds.frg_container, fragment, "AdvancedFragment");
      ft.commit();
    }
  }
}
