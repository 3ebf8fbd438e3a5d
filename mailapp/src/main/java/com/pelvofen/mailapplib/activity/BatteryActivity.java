/*
 * Opens a BatteryAlertsFragment in the shared frame layout, with the up arrow enabled. On first
 * creation it sets the action bar title to battery_alerts, hands the intent's extras to the
 * fragment as arguments and adds the fragment to frg_container. On recreation the restored
 * fragment is left in place.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.BatteryAlertsFragment;

public class BatteryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // The title is set only on first creation. After recreation this code does not set it.
            actionBar.setTitle(StringIds.battery_alerts);
            Bundle bundle = getIntent().getExtras();
            Fragment fragment = new BatteryAlertsFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // No tag is given, so findFragmentByTag cannot find this fragment, but
            // findFragmentById with frg_container can. commit schedules the add rather than doing
            // it at once.
            fragmentTransaction.add(IdIds.frg_container, fragment);
            fragmentTransaction.commit();
        }
    }
}
