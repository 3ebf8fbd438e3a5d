/*
 * Shows the release notes page bundled in the app's assets in a WebView, titled with the installed
 * version name read from the PackageManager. If the package lookup fails, the stack trace is
 * printed and the title is left unchanged.
 */
package com.pelvofen.mailapplib.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

public class ReleaseNotesActivity extends BaseActivity {

    private void closeActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_release_notes);

        ActionBar actionBar= getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        PackageManager manager= this.getPackageManager();
        PackageInfo info= null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // The version name is read from this app's own installed package.
            actionBar.setTitle(getString(StringIds.release_notes)+" : "+ info.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        WebView wbv= findViewById(IdIds.wbv);
        wbv.loadUrl("file:///android_asset/release_notes.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here, and it closes the screen; every other item goes to
        // the base class.
        switch (item.getItemId()) {
            case android.R.id.home: {
                closeActivity();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


}
