/*
 * Hosts DataEditFragment in the frame layout with an up button, passing the launch extras through
 * unchanged as the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.DataEditFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

public class DataEditActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    // The fragment is added only on first creation, because a recreated activity gets its fragment
    // back from the fragment manager.
    if (savedInstanceState == null) {
      Bundle arguments = getIntent().getExtras();
      Fragment fragment = new DataEditFragment();
      fragment.setArguments(arguments);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // The fragment is added without a tag, so lookups must use the container id.
      ft.add(IdIds.frg_container, fragment);
      ft.commit();
    }
  }
}
