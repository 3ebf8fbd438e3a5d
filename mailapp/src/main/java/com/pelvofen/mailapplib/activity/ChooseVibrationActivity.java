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
        // Guarded against a null field. The result call runs before the superclass handling
        // finishes the activity.
        if(vibrationFragment != null) vibrationFragment.returnResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = J();
        actionBar.w(true);
        // Set on every creation, unlike the fragment setup, which runs only on first creation.
        actionBar.C(StringIds.choose_vibration);

        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            vibrationFragment = new ChooseVibrationFragment();
            vibrationFragment.B1(bundle);

            FragmentTransaction fragmentTransaction = z().l();
            fragmentTransaction.c(IdIds.frg_container, vibrationFragment, "chooseVibrationFragment");
            fragmentTransaction.h();
        } else {
            // Uses the same tag string as the first-creation branch. The two strings must stay
            // equal.
            vibrationFragment = (ChooseVibrationFragment)
                    z().h0("chooseVibrationFragment");
        }
    }
}
