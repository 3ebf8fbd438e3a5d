/*
 * Shows an AdvancedFragment inside the shared frame layout, with the action bar's up arrow turned
 * on. onCreate sets the layout first, so frg_container exists before the fragment is added to it,
 * and passes the launching intent's extras on as the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AdvancedFragment;

public class AdvancedActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A fragment is built only on first creation. On recreation the framework restores
        // existing fragments, so building another would duplicate it.
        if (savedInstanceState == null) {
            // getExtras returns null when the intent has no extras, and the fragment then gets
            // null arguments.
            Bundle bundle = getIntent().getExtras();
            Fragment fragment = new AdvancedFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdIds.frg_container, fragment, "AdvancedFragment");
            fragmentTransaction.commit();
        }
    }
}
