/*
 * Lets the user pick which installed app opens an email account (type 0) or handles SMS (type 1),
 * and can remember that choice. onCreate reads the launch extras, shows a progress view and starts
 * LoadTask; LoadTask fills resolveInfos on a background thread, then builds the ResolveInfoAdapter
 * and swaps the progress view for the list. Tapping a row takes that app's package name,
 * substitutes "generic" when the name is empty or "None", saves it if the remember checkbox is
 * ticked, and launches the app through AppUtils. Email choices go to the account row in the alerts
 * provider, and SMS choices go to default shared preferences.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.ui.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class ClientActivity extends BaseActivity {
  private static final String TAG = ClientActivity.class.getName();
  /**
   * Static, so it is shared by every instance; it is true from onStart until onStop.
   */
  public static boolean isStarted = false;

  /**
   * Stays -1 when the launch intent has no extras, and is used as the row id when the remembered
   * email client is saved.
   */
  private int accountId = -1;
  private int notificationInfoId;
  private boolean rememberSecondary;
  /**
   * In the load task, any value other than 0 lists SMS apps, but a row tap acts only for 0 or 1.
   */
  private int type; // 0 = email client, 1 = sms package
  private boolean remember = false;
  private ListView listView;
  private View listLayout;
  private View progressView;
  private ResolveInfoAdapter adapter;
  private List<ResolveInfo> resolveInfos;

  private AsyncTask<Void,Void,Void> loadTask;

  /**
   * Chooses the column from rememberSecondary and updates the accounts row whose _id is accountId;
   * an update count of zero or less is only logged and nothing is thrown.
   */
  private void saveRememberedClient(String value) {
    ContentResolver r = getContentResolver();
    ContentValues cv = new ContentValues();
    if (!rememberSecondary) {
      cv.put("clientPackageName", value);
    } else {
      cv.put("secondaryClientPackageName", value);
    }
    Uri uri = AlertContract.ACCOUNTS_URI;
    if (r.update(uri, cv, "_id=?",
        new String[]{Integer.toString(accountId)}) <= 0) {
      Logger.error(TAG, "remember decision failed");
    }
  }

  private void saveSmsPackage(String pkg) {
    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // apply() writes in the background, so the launch that follows does not wait for the disk.
    sharedPreferences.edit().putString("sms_package_name", pkg).apply();
  }

  @Override
  public void finish() {
    super.finish();
    // Sets the slide transition after finishing; the same pair of animations is used for back and
    // for starting other activities.
    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(StringIds.choose_app);
    Intent i = getIntent();
    if (i != null) {
      Bundle b = i.getExtras();
      if (b != null) {
        accountId = b.getInt("account_id", -1);
        notificationInfoId = b.getInt("notification_info_id", -1);
        rememberSecondary = b.getBoolean("remember_secondary", false);
        type = b.getInt("type", 0);
      }
    }
    setContentView(LayoutIds.activity_client);
    listView = findViewById(android.R.id.list);
    // The task can start before the views below are looked up, because onPostExecute runs on the
    // main thread and cannot run until onCreate has returned.
    loadTask = new LoadTask(this).execute();
    listLayout = findViewById(IdIds.lst_lyt);
    listLayout.setVisibility(View.GONE);
    progressView = findViewById(IdIds.prb_lyt);
    progressView.setVisibility(View.VISIBLE);
    listView.setSelector(android.R.color.transparent);
    // Rows exist only once LoadTask has set the adapter, so adapter is never null when a click
    // arrives.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo ri = adapter.getItem(position);
        String pkgName = "";
        if (ri != null) {
          pkgName = ri.activityInfo.packageName;
        }
        // For example, a null ResolveInfo leaves pkgName as "", which becomes "generic", the same
        // result as the "None" entry.
        if (TextUtils.isEmpty(pkgName) || pkgName.equals("None")) {
          Logger.warn(TAG, "Email app package name is null");
          pkgName = "generic";
        }
        if (type == 0) {
          // remember holds the checkbox state last reported through onRemember.
          if (remember) {
            saveRememberedClient(pkgName);
          }
          AppUtils.launchEmailClient(ClientActivity.this, accountId, pkgName, notificationInfoId);
        } else if (type == 1) {
          if (remember) {
            saveSmsPackage(pkgName);
          }
          AppUtils.launchSmsApp(ClientActivity.this, pkgName);
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    try {
      // A task that already finished has cleared loadTask to null, so this only cancels a load
      // that is still running, and it interrupts the background thread.
      if (loadTask != null && !loadTask.isCancelled()) {
        loadTask.cancel(true);
        loadTask = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  public void onRemember(View v) {
    // The view passed in must be a CheckBox, or the cast throws.
    remember = ((CheckBox)v).isChecked();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    isStarted = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    isStarted = false;
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
  }

  /**
   * Holds the activity only weakly, so a destroyed activity is not kept alive; if it has been
   * collected, both steps do nothing.
   */
  static class LoadTask extends AsyncTask<Void, Void, Void> {
    private final WeakReference<ClientActivity> activityRef;

    private LoadTask(ClientActivity context) {
      activityRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
      ClientActivity a = activityRef.get();
      if (a != null) {
        if (a.type == 0) {
          // Written on the background thread and read in onPostExecute, which runs after
          // doInBackground completes.
          a.resolveInfos = AppUtils.getEmailClients(a.getApplicationContext());
        } else {
          a.resolveInfos = AppUtils.getSmsClients(a.getApplicationContext());
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      ClientActivity a = activityRef.get();
      if (a != null) {
        a.adapter = new ResolveInfoAdapter(a, a.resolveInfos, a.type);
        a.listView.setAdapter(a.adapter);
        a.listLayout.setVisibility(View.VISIBLE);
        a.progressView.setVisibility(View.GONE);
        // Clearing the field tells onDestroy there is no longer anything to cancel.
        a.loadTask = null;
      }
    }
  }

  static class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {
    private final int resolveType;

    ResolveInfoAdapter(Context context, List<ResolveInfo> items, int type) {
      super(context, LayoutIds.row_icon_text, items);
      resolveType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // Inflates a row only when no recycled view is passed in; otherwise the old row's icon and
      // text are overwritten.
      if (view == null) {
        LayoutInflater vi = (LayoutInflater)getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = Objects.requireNonNull(vi).inflate(LayoutIds.row_icon_text, null);
      }
      ResolveInfo ri = getItem(position);
      Drawable drawable = null;
      PackageManager pm = getContext().getPackageManager();
      if (ri != null) {
        try {
          // Icon loading errors are caught, and a missing icon falls back to the generic Android
          // drawable below.
          drawable = ri.activityInfo.loadIcon(pm);
          Log.e(TAG, ri.activityInfo.packageName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (drawable == null) {
        drawable = androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.ic_android);
      }
      ImageView iv = view.findViewById(IdIds.img_icon);
      iv.setImageDrawable(drawable);
      TextView tv = view.findViewById(IdIds.txt);
      String packageName = "";
      if (ri != null) {
        packageName = AppUtils.getAppName(getContext(), ri.activityInfo.packageName);
      }
      // When no app name is found, an email-mode "None" entry shows the generic chooser label and
      // any other entry shows its raw package name.
      if (packageName == null && !TextUtils.isEmpty(ri.activityInfo.packageName)) {
        if (resolveType == 0 && ri.activityInfo.packageName.equals("None")) {
          packageName = getContext().getString(StringIds.generic_android_email_chooser);
        } else {
          packageName = ri.activityInfo.packageName;
        }
      }
      tv.setText(packageName);
      return view;
    }
  }
}
