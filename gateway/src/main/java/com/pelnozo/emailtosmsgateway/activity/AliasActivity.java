/*
 * Hosts an AliasListFragment in the container of the frame layout and shows an Up button on the
 * action bar. The extras of the launching intent are handed unchanged to the fragment as its
 * arguments.
 */
package com.pelnozo.emailtosmsgateway.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.base.BaseActivity;
import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.alias.AliasListFragment;

public class AliasActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This runs only on a first creation. After a restore, the fragment manager re-creates the
        // fragment it added earlier, so adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (actionBar != null) {
                actionBar.setTitle(R.string.history);
            }

            Fragment fragment = new AliasListFragment();
            fragment.setArguments(extras);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }
    }
}
