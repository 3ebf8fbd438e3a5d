/*
 * Hosts a ChooseVibrationFragment in frg_container, built from the launching intent's extras, with
 * the choose_vibration string as the action bar title, and has the fragment return its result when
 * back is pressed.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.ChooseVibrationFragment;

public class ChooseVibrationActivity extends BaseActivity {
    private ChooseVibrationFragment vibrationFragment;

    @Override
    public void onBackPressed() {
        // With no fragment set or found, a back press just runs the default handling; otherwise
        // the result step comes first.
        if(vibrationFragment != null) vibrationFragment.returnResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(StringIds.choose_vibration);

        // A fresh start adds the fragment; after recreation the restored one is found by the
        // "chooseVibrationFragment" tag, which must match the tag in the add call.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            vibrationFragment = new ChooseVibrationFragment();
            vibrationFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdIds.frg_container, vibrationFragment, "chooseVibrationFragment");
            fragmentTransaction.commit();
        } else {
            vibrationFragment = (ChooseVibrationFragment)
                    getSupportFragmentManager().findFragmentByTag("chooseVibrationFragment");
        }
    }
}
