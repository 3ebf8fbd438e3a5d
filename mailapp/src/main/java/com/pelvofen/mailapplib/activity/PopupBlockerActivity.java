package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.x;

import com.pelvofen.mailapplib.fragment.PopupBlockerFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Hosts PopupBlockerFragment, passing the launch extras through.
 */
public class PopupBlockerActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    a ab = J();
    ab.w(true);
    // Read on every create but used only on a fresh start, inside the check below.
    Bundle b = getIntent().getExtras();
    if (savedInstanceState == null) {
      Fragment fragment = new PopupBlockerFragment();
      fragment.B1(b);
      x ft = z().l();
      ft.b(IdIds.frg_container, fragment);
      ft.h();
    }
  }
}
