/*
 * Hosts PopupBlockerFragment in the frame layout with an up button, forwarding the launch extras
 * as the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.PopupBlockerFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

public class PopupBlockerActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    // The extras are read on every creation but used only when the fragment is first added.
    Bundle b = getIntent().getExtras();
    // With saved state, the fragment manager restores the fragment, so adding it again would
    // duplicate it.
    if (savedInstanceState == null) {
      Fragment fragment = new PopupBlockerFragment();
      fragment.setArguments(b);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(IdIds.frg_container, fragment);
      ft.commit();
    }
  }
}
