/*
 * Hosts a ChooseSoundFragment in frg_container, built from the launching intent's extras, and has
 * it deliver its result when back is pressed.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.ChooseSoundFragment;

public class ChooseSoundActivity extends BaseActivity{
    private ChooseSoundFragment soundFragment;

    @Override
    public void onBackPressed() {
        // The fragment's result step runs before super.onBackPressed, so it happens ahead of the
        // default back handling.
        soundFragment.finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the fragment; after recreation the restored instance is looked
        // up by the "chooseSoundFragment" tag so back presses still reach it.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            soundFragment = new ChooseSoundFragment();
            soundFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdIds.frg_container, soundFragment, "chooseSoundFragment");
            fragmentTransaction.commit();
        } else {
            soundFragment = (ChooseSoundFragment)
                    getSupportFragmentManager().findFragmentByTag("chooseSoundFragment");
        }
    }

}
