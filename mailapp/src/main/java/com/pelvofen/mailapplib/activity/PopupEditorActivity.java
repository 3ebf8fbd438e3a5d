package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.x;

import com.pelvofen.mailapplib.fragment.PopupEditorFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Hosts PopupEditorFragment with the launch extras, possibly null, as its arguments.
 */
public class PopupEditorActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_frame);
    a ab = J();
    ab.w(true);
    // Only on a fresh start; during state restore no second fragment is made here.
    if (savedInstanceState == null) {
      Fragment fragment = new PopupEditorFragment();
      fragment.B1(getIntent().getExtras());
      x ft = z().l();
      ft.b(IdIds.frg_container, fragment);
      ft.h();
    }
  }
}
