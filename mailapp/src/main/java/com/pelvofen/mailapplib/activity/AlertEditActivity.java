/*
 * Hosts an AlertEditFragment inside the account edit layout, with the action bar's up arrow turned
 * on. The fragment is built once, on first creation, and gets the launching intent's extras as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AlertEditFragment;

public class AlertEditActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the account edit layout, which must contain frg_container.
        setContentView(LayoutIds.activity_account_edit);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // First creation only, because the framework restores fragments on recreation.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            Fragment fragment = new AlertEditFragment();
            // Arguments are set before the transaction adds the fragment, because Fragment no
            // longer accepts new arguments once its state has been saved.
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The tag "alertEditFragment" lets findFragmentByTag find the restored fragment after
            // recreation. commit only schedules the transaction, so the fragment is attached
            // later, not when commit returns.
            fragmentTransaction.add(IdIds.frg_container, fragment, "alertEditFragment");
            fragmentTransaction.commit();
        }
    }
}
