/*
 * Hosts a BatteryEditFragment in the shared frame layout, with the up arrow on. The launching
 * intent's extras are passed through unchanged as the fragment's arguments, so whatever keys the
 * caller puts there reach the fragment.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.BatteryEditFragment;

public class BatteryEditActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A fragment is built only on first creation. On recreation the framework restores
        // existing fragments instead.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            Fragment fragment = new BatteryEditFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The fragment has no tag. commit queues the transaction, so the fragment is attached
            // after this line runs rather than at it.
            fragmentTransaction.add(IdIds.frg_container, fragment);
            fragmentTransaction.commit();
        }
    }
}
