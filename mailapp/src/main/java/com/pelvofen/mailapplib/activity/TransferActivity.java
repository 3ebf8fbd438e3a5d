/*
 * Hosts TransferFragment in a single-frame layout with an up arrow, and hands it the launching
 * intent's extras unchanged as its arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.TransferFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

/**
 * Transfer screen.
 */
public class TransferActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);

        // May be null when the intent carries no extras, and the fragment then gets no arguments.
        Bundle bundle = getIntent().getExtras();

        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);

        // don't recreate the fragment on a configuration change
        if (savedInstanceState == null) {
            Fragment f = new TransferFragment();
            f.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The tag lets the fragment that the framework restores after recreation be found
            // again.
            ft.add(IdIds.frg_container, f, "transferFragment");
            ft.commit();
        }
    }

}
