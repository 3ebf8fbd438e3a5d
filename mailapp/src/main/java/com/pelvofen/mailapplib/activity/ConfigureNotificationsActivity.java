package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.x;

import com.pelvofen.mailapplib.fragment.NotificationSettingsFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

/**
 * Hosts NotificationSettingsFragment under the personalize title, passing the launch extras
 * through.
 */
public class ConfigureNotificationsActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_account_edit);
    a actionBar = J();
    actionBar.w(true);
    actionBar.C(StringIds.personalize);
    // Only on a fresh start; during state restore no second fragment is made here.
    if (savedInstanceState == null) {
      Bundle arguments = getIntent().getExtras();
      Fragment fragment = new NotificationSettingsFragment();
      fragment.B1(arguments);
      x ft = z().l();
      // Keep this name unchanged if other code finds the fragment by it.
      ft.c(IdIds.frg_container, fragment, "configureNotificationsFragment");
      ft.h();
    }
  }
}
