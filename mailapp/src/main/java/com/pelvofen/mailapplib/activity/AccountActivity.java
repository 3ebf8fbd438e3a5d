/*
 * Sets the account layout as the screen and turns on the action bar's up arrow; the activity adds
 * no other behavior of its own.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.alerts.transfer.LayoutIds;
import app.ui.base.BaseActivity;

public class AccountActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_account);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
