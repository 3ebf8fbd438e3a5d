/*
 * Opens the email compose screen by adding EmailComposeFragment to the frame layout with an up
 * button. It passes any launch extras to the fragment and logs the "cmd" extra when one is
 * present.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.EmailComposeFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;

public class EmailComposeActivity extends androidx.appcompat.app.AppCompatActivity {
  private static final String TAG = EmailComposeActivity.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    // On recreation, the fragment manager restores the fragment, so nothing is added again.
    if (savedInstanceState == null) {
      Fragment fragment = new EmailComposeFragment();
      Bundle arguments = getIntent().getExtras();
      // With no extras, the fragment is added with no arguments at all.
      if (arguments != null) {
        fragment.setArguments(arguments);
        if (arguments.containsKey("cmd")) {
          // If the value under "cmd" is not an int, getInt returns the default -1, so the log line
          // shows -1; the value is only logged here.
          int cmd = arguments.getInt("cmd", -1);
          Log.i(TAG, "Email Compose opened with command: " + cmd);
        }
      }
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(IdIds.frg_container, fragment);
      ft.commit();
    }
  }
}
