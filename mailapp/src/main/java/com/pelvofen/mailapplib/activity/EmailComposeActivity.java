package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.x;

import com.pelvofen.mailapplib.fragment.EmailComposeFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;

/**
 * Hosts EmailComposeFragment. Extras are handed on only when present, and "cmd" is read here just
 * for logging.
 */
public class EmailComposeActivity extends androidx.appcompat.app.e_2 {
  private static final String TAG = EmailComposeActivity.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    a ab = J();
    ab.w(true);
    // Only on a fresh start; during state restore no second fragment is made here.
    if (savedInstanceState == null) {
      Fragment fragment = new EmailComposeFragment();
      Bundle arguments = getIntent().getExtras();
      if (arguments != null) {
        fragment.B1(arguments);
        if (arguments.containsKey("cmd")) {
          int cmd = arguments.getInt("cmd", -1);
          Log.i(TAG, "Email Compose opened with command: " + cmd);
        }
      }
      x ft = z().l();
      ft.b(IdIds.frg_container, fragment);
      ft.h();
    }
  }
}
