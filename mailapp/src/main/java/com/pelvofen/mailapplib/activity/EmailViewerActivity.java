package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.x;

import com.pelvofen.mailapplib.fragment.EmailViewerFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Hosts EmailViewerFragment. The up button is shown only when the caller sets
 * display_home_as_up_enabled.
 */
public class EmailViewerActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    a ab = J();
    // Only on a fresh start; during state restore no second fragment is made here.
    if (savedInstanceState == null) {
      Fragment fragment = new EmailViewerFragment();
      Bundle args = getIntent().getExtras();
      if (args != null) {
        fragment.B1(args);
        if (args.getBoolean("display_home_as_up_enabled", false)) {
          ab.w(true);
        }
      }
      x ft = z().l();
      ft.b(IdIds.frg_container, fragment);
      ft.h();
    }
  }
}
