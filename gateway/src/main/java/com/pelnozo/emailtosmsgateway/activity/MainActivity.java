/*
 * Main screen: a toolbar, a navigation drawer, a floating button and one fragment container whose
 * fragment the drawer entries swap. onCreate puts a SettingsFragment in the container under the
 * tag "tag_fragment" and asks for the SMS-related permissions. Drawer selections then replace that
 * fragment with settings or history, or start a share, a support e-mail or an alias insert, and
 * close the drawer. The floating button starts a mail check through AppUtils. onResume may show an
 * upgrade snackbar that stays until dismissed and opens ApActivity.
 */
package com.pelnozo.emailtosmsgateway.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.provider.AlertContract;
import app.ui.base.BaseActivity;
import app.common.util.ActivityLauncher;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.alias.HistoryFragment;
import com.pelnozo.emailtosmsgateway.alias.SettingsFragment;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Share app
	 */
	private void shareApp() {
		// Any exception while building or starting the chooser is caught and printed, so a failed
		// share leaves the screen as it was.
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			
			String shareSubject = getString(R.string.share_subject);
			// The share format string gets the store page address as its argument, and the result
			// becomes the message text.
			String shareBody = String.format(
					getString(R.string.format_share), "https://play.google.com/store/apps/details?id=com.pelnozo.emailtosmsgateway");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.choose_app)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Requests the SMS, contacts and account permissions if any of them is not granted.
	 */
	private void requestSmsPermissions() {
		// The permissions are asked for as a group: if any one of the four is missing, all four
		// are requested again with request code 1.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this, Manifest.permission.USE_CREDENTIALS) != PackageManager.PERMISSION_GRANTED)) {

			// Permission is not granted. Ask for it.
			String[] permissions = new String[]{
					Manifest.permission.SEND_SMS,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.GET_ACCOUNTS,
					Manifest.permission.USE_CREDENTIALS};
			ActivityCompat.requestPermissions(this, permissions, 1);
		}
	}

    private void addPlaceholderAlias() {
        // Inserts an alias through the application context rather than the activity, with the
        // fixed arguments "foo" and "".
        AlertContract.AliasDatabaseHelper.insertAlias(this.getApplicationContext(), "foo", "");
    }

	/**
	 * Opens a support e-mail.
	 */
	private void sendSupportEmail() {
		ActivityLauncher.sendEmail(
                this,
				AppConfig.supportEmail,
				getString(R.string.app_support));
	}

	/**
	 * Show History fragment
	 */
	private void showHistory() {
        HistoryFragment nextFrag = new HistoryFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Uses the same tag as onCreate, so findFragmentByTag there keeps finding whichever
		// fragment was shown last.
		transaction.replace(R.id.frg_container, nextFrag, "tag_fragment");
		transaction.commit();
	}

	/**
	 * Show settings fragment
	 */
	private void showSettings() {
        SettingsFragment nextFrag = new SettingsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frg_container, nextFrag, "tag_fragment");
		transaction.commit();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		
		// Each branch handles one drawer entry. An unmatched id only closes the drawer, and true
		// is returned in every case, so the item always counts as handled.
		if (id == R.id.menu_add) {
            addPlaceholderAlias();
		}
		else if (id == R.id.nav_settings) {
			showSettings();
		}
		else if (id == R.id.nav_history) {
			showHistory();
		}
		else if (id == R.id.nav_contact_support) {
			sendSupportEmail();
		}
		else if (id == R.id.nav_share) {
			shareApp();
		}

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return true;
	}

	@Override
	public void onBackPressed() {
        // Close drawer, if open
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only when the drawer is already closed does it reach
		// the default behaviour of the superclass.
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment manager restores its fragments after re-creation. Settings is therefore
        // added only when no fragment with the shared tag exists yet; otherwise the restored one,
        // settings or history, stays.
        Fragment fragment = fm.findFragmentByTag("tag_fragment");
        if (fragment == null) {
            Fragment nextFrag = new SettingsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.frg_container, nextFrag, "tag_fragment");
            ft.commit();
        }

		// Set the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Floating Action Button
		FloatingActionButton fab = findViewById(R.id.fab);
    	fab.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {

                // The toast is shown as soon as startCheck returns, with no check of its outcome.
                AppUtils.startCheck(getApplicationContext());
                ActivityLauncher.toast(MainActivity.this, getString(R.string.processing_mail), Toast.LENGTH_SHORT);
    		}
    	});

		/**
		 * Hamburger menu button
		 */
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// The toggle links the hamburger icon of the toolbar to the drawer. syncState sets the
		// icon to match whether the drawer is currently open or closed.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		/**
		 * Navigation drawer
		 */
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Runs on every creation, including after rotation, but requestSmsPermissions asks only
		// while a permission is missing.
		requestSmsPermissions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings action is consumed here with no further work; other ids go to the
			// superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		PreferenceManager.getDefaultSharedPreferences(this);

		// The snackbar is shown when the BillingManager reports that feature 7 is not locked. This
		// runs on every resume, so each return to the foreground builds a new snackbar.
		boolean show = false;
		BillingManager checker = new BillingManager(this.getApplicationContext());
		if (!checker.isFeatureLockedFor(7)) {
			show = true;
		}

		if (show) {
			Snackbar snackbar = Snackbar
					.make(findViewById(android.R.id.content), getString(R.string.snack_upgrade), Snackbar.LENGTH_INDEFINITE);

			snackbar.setAction("Upgrade", upgradeListener);

			snackbar.show();
		}
	}

	/**
	 * One listener, created with the activity, is reused by every snackbar that onResume shows.
	 */
	final UpgradeClickListener upgradeListener = new UpgradeClickListener();
	public class UpgradeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ActivityLauncher.start(MainActivity.this, ApActivity.class);
		}
	}
}
