/*
 * Opens the notification personalization screen by placing NotificationSettingsFragment in the
 * account edit layout under the personalize title, with up navigation and the launch extras passed
 * through as its arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.NotificationSettingsFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

public class ConfigureNotificationsActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_account_edit);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(StringIds.personalize);
    // The fragment is added only when there is no saved state, because on recreation the fragment
    // manager restores the earlier instance itself.
    if (savedInstanceState == null) {
      Bundle arguments = getIntent().getExtras();
      Fragment fragment = new NotificationSettingsFragment();
      fragment.setArguments(arguments);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // The tag lets this fragment be looked up by name later.
      ft.add(IdIds.frg_container, fragment, "configureNotificationsFragment");
      ft.commit();
    }
  }
}
