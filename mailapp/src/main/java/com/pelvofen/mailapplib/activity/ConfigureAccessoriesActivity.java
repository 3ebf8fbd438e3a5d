package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.x;

import com.pelvofen.mailapplib.fragment.ConfigureAccessoriesFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Hosts ConfigureAccessoriesFragment, passing the launch extras through unchanged, possibly null.
 */
public class ConfigureAccessoriesActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_account_edit);
    a actionBar = J();
    actionBar.w(true);
    // Only on a fresh start; during state restore no second fragment is made here.
    if (savedInstanceState == null) {
      Bundle arguments = getIntent().getExtras();
      Fragment fragment = new ConfigureAccessoriesFragment();
      fragment.B1(arguments);
      x ft = z().l();
      // Keep this name unchanged if other code finds the fragment by it.
      ft.c(IdIds.frg_container, fragment, "configureAccessoriesFragment");
      ft.h();
    }
  }
}
