/*
 * Hosts an AccountEditFragment in the frg_container view, handing it the launching intent's extras
 * as arguments, and sends back presses to that fragment.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AccountEditFragment;

public class AccountEditActivity extends BaseActivity {
    private AccountEditFragment accountFragment;

    /**
     * super.onBackPressed is not called here, and if no fragment was set or found a back press
     * does nothing.
     */
    @Override
    public void onBackPressed() {
        // the fragment handles back navigation itself
        if (accountFragment != null) accountFragment.goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_account_edit);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, so it is found again by the "accountFragment" tag, which must match the tag used in
        // add.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            accountFragment = new AccountEditFragment();
            accountFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdIds.frg_container, accountFragment, "accountFragment");
            fragmentTransaction.commit();
        } else {
            accountFragment = (AccountEditFragment)
                    getSupportFragmentManager().findFragmentByTag("accountFragment");
        }
    }
}
