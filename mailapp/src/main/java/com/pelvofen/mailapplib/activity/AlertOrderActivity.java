/*
 * Shows an AlertOrderFragment in the shared frame layout, with the up arrow enabled. The intent's
 * extras become the fragment's arguments, and the fragment is added without a tag, only when
 * onCreate runs with no saved state.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AlertOrderFragment;

public class AlertOrderActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Read on every creation but used only on first creation. An intent without extras gives a
        // null bundle, which becomes null arguments.
        Bundle bundle = getIntent().getExtras();
        // First creation only. This fragment has no tag and no field, so nothing here refers to it
        // after recreation.
        if (savedInstanceState == null) {
            Fragment fragment = new AlertOrderFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdIds.frg_container, fragment);
            fragmentTransaction.commit();
        }
    }
}
