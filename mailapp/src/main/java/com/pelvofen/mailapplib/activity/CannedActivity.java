/*
 * Shows a CannedRepliesFragment in the shared frame layout, with the action bar's up arrow
 * enabled. The launching intent's extras become the fragment's arguments, and the fragment is
 * created and added only when there is no saved state.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.CannedRepliesFragment;

public class CannedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // First creation only. The bundle read above is used only inside this branch.
        if (savedInstanceState == null) {
            Fragment fragment = new CannedRepliesFragment();
            fragment.setArguments(bundle);

            // frg_container must be a view in activity_frame, set above. The fragment's view is
            // placed inside it when the transaction runs.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdIds.frg_container, fragment);
            fragmentTransaction.commit();
        }
    }
}
