/*
 * Shows a list of apps, each with a switch or toggle, and keeps the package names the user marks
 * as blocked in the string set "popup_blocker_list" in the default shared preferences. onCreate
 * loads a mutable copy of that set and, on Lollipop and later, opens usage-access settings if that
 * permission is missing. onCreateView shows a progress layout, and onActivityCreated starts a
 * background task that loads all installed or filtered apps, depending on the "type" argument. Its
 * onPostExecute wraps them in an adapter, adds spacer and footer rows, and swaps the progress
 * layout for the list. A tap flips and saves the row's state only when feature 5 is unlocked;
 * otherwise an upgrade dialog opens.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.ui.BaseFragment;
import app.common.util.ActivityLauncher;

import app.widget.list.section.SectionAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PopupBlockerFragment extends BaseFragment {
    private static final String TAG = PopupBlockerFragment.class.getName();
    /**
     * A value of 0 loads every installed app through getInstalledApps(..., false). Any other value
     * loads getFilteredApps. It comes from the "type" argument and stays 0 when no arguments are
     * given.
     */
    private int popupType;
    private ListView listView;
    private InstalledAppAdapter adapter;
    private List<ResolveInfo> installedApps;
    /**
     * In-memory copy of the saved set. Each block or unblock writes the whole set back, and the
     * adapter reads it to decide which rows are checked.
     */
    private Set<String> blockedPackages;
    private SharedPreferences preferences;
    /**
     * Set when loading starts and cleared in onPostExecute or onDestroy, so a non-null value means
     * a load may still be running.
     */
    private android.os.AsyncTask<Void, Void, Void> loadTask;
    private View listLayout;
    private View progressLayout;
    /**
     * Receives the app adapter first, then a spacer, a footer and a second spacer, all added once
     * in onPostExecute.
     */
    private final SectionAdapter concatAdapter = new SectionAdapter();

    private boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestUsageAccess() {
        if (!hasUsageStatsPermission(getActivity())) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }
    /**
     * Removing a package that is not in the set leaves it unchanged, but the set is still written.
     * apply() saves asynchronously.
     */
    private void unblockPackage(final String packageName) {
        this.blockedPackages.remove(packageName);
        preferences.edit().putStringSet("popup_blocker_list", blockedPackages).apply();
    }
    /**
     * Adding a package that is already present changes nothing, and the full set is written again.
     */
    private void blockPackage(final String packageName){
        this.blockedPackages.add(packageName);
        preferences.edit().putStringSet("popup_blocker_list", blockedPackages).apply();
    }


    /**
     * Usage access is only required from API 21 on, so older versions never report it as missing
     * and never ask for it.
     */
    private boolean isUsageAccessMissing() {
        return isLollipopOrLater() && !hasUsageStatsPermission(getActivity());
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /*
 * Close activity
 */
    private void closeActivity() {
        getActivity().finish();
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemID = item.getItemId();
        if (itemID == android.R.id.home) {  //Handle "Back up to app" button
            closeActivity();
            return true;
        } else {            //menu item not defined
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreate because onPostExecute needs listView and the
        // layouts, which onCreateView has set by this point.
        loadTask = new PackageLoaderTask().execute();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
        Bundle bundle = getArguments();
        if(bundle != null){
            // A missing "type" key also gives 0, so the full installed-app list is shown.
            popupType = bundle.getInt("type", 0);
        }
        this.preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // getStringSet returns null when nothing has been saved yet, and that case falls back to
        // an empty set.
        this.blockedPackages = preferences.getStringSet("popup_blocker_list", null);
        if(this.blockedPackages == null){
            this.blockedPackages = new HashSet<>();
        }
        // A copy is changed: the saved set changed in place is taken as unchanged and never written.
        this.blockedPackages = new HashSet<>(this.blockedPackages);
        setHasOptionsMenu(true);

        //Check permissions
        if(isUsageAccessMissing()){
            requestUsageAccess();
            // The toast is shown together with the settings screen, so the user sees why it
            // opened.
            ActivityLauncher.showToast(getActivity(), "Need permission to determine foreground app", Toast.LENGTH_LONG);
        }

        //Reset the action bar
        final androidx.appcompat.app.ActionBar ab = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        // The support action bar can be null when the activity has none. The cast assumes an
        // AppCompatActivity host.
        if (ab != null) {
            ab.setTitle(StringIds.popup_blocker);
        }
    }

    @Override
    public View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        final android.view.View fragmentView = inflater.inflate(LayoutIds.fragment_popup_blocker, container,false);
        listView = fragmentView.findViewById(android.R.id.list);
        listLayout = fragmentView.findViewById(IdIds.lst_lyt);
        // The list stays hidden and the progress layout stays visible until onPostExecute has
        // filled the adapter.
        listLayout.setVisibility(android.view.View.GONE);
        progressLayout = fragmentView.findViewById(IdIds.prb_lyt);
        progressLayout.setVisibility(android.view.View.VISIBLE);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
                // isBlocked is the new state, the opposite of what the widget shows now. For
                // example, a checked switch gives false, so the package is unblocked and the
                // switch is unchecked. If the row has neither widget, it stays false and the tap
                // unblocks.
                boolean isBlocked = false;
                View view = null;
                Object chk = v.findViewById(IdIds.chk);
                if(chk instanceof androidx.appcompat.widget.SwitchCompat){
                    view = (androidx.appcompat.widget.SwitchCompat)chk;
                    isBlocked = !((androidx.appcompat.widget.SwitchCompat)view).isChecked();
                } else if(chk instanceof ToggleButton){
                    view = (ToggleButton)chk;
                    isBlocked = !((ToggleButton)view).isChecked();
                }
                BillingManager billMgr = new BillingManager(getActivity().getApplicationContext());
                // Both saving and flipping the widget depend on this check. When it fails, nothing
                // is stored and the row keeps its state.
                if(billMgr.isFeatureUnlocked(5)) {
                    // The list is hidden until adapter is set, and the app adapter is the first
                    // section of concatAdapter with no header views, so the click position is used
                    // directly as the app index.
                    ResolveInfo packageInfo = adapter.getItem(position);
                    if (packageInfo != null) {
                        final String packageName = packageInfo.activityInfo.packageName;
                        if (isBlocked) {
                            blockPackage(packageName);
                        } else {
                            unblockPackage(packageName);
                        }
                    }
                    // The widget is set only after the preference write, so what is shown matches
                    // what was stored.
                    if(view instanceof androidx.appcompat.widget.SwitchCompat){
                        ((androidx.appcompat.widget.SwitchCompat)view).setChecked(isBlocked);
                    } else if(view instanceof ToggleButton){
                        ((ToggleButton)view).setChecked(isBlocked);
                    }
                } else {
                    // On a locked feature, only the upgrade dialog for the blocker SKU is shown.
                    billMgr.showUpgradeDialog(getActivity(), BillingManager.blockerSku);
                }
            }
        });
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        try {
            // cancel(true) may interrupt the loader. A cancelled AsyncTask skips onPostExecute, so
            // the views are not touched after destroy.
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }catch(final java.lang.Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
    class InstalledAppAdapter extends ArrayAdapter<ResolveInfo> {
        InstalledAppAdapter(@NonNull Context context, @NonNull List<ResolveInfo> list) {
            super(context, LayoutIds.row_icon_text, list);
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused as they are. New rows are inflated from the checkbox row
            // layout with no parent.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(LayoutIds.row_icon_checkbox, null);
            }
            ResolveInfo packageInfo = getItem(position);
            final PackageManager pm = convertView.getContext().getPackageManager();
            Context context = convertView.getContext();
            Drawable packageIcon = null;
            if(packageInfo != null) {
                try {
                    // If loading the icon fails, the error is printed and the launcher drawable
                    // below is used instead.
                    packageIcon = packageInfo.activityInfo.loadIcon(pm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (packageIcon == null) {
                try {
                    packageIcon = androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.ic_launcher);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final ImageView imageView = convertView.findViewById(IdIds.img);
            imageView.setImageDrawable(packageIcon);
            // The label is the app name from AppUtils. If that is null, the package name is used,
            // or the prompt_me string when the package is "None". If the package name is empty as
            // well, the label stays null.
            String label = "";
            if(packageInfo != null) {
                label = AppUtils.getAppName(getActivity(), packageInfo.activityInfo.packageName);
                if (label == null && !TextUtils.isEmpty(packageInfo.activityInfo.packageName)) {
                    if (packageInfo.activityInfo.packageName.equals("None")) {
                        label = context.getString(StringIds.prompt_me);
                    } else {
                        label = packageInfo.activityInfo.packageName;
                    }
                }
            }
            TextView textView = convertView.findViewById(IdIds.txt);
            textView.setText(label);
            View view = convertView.findViewById(IdIds.chk);
            // The checked state is set on every bind, including false, because a recycled row may
            // still show the state of another package.
            if(view instanceof androidx.appcompat.widget.SwitchCompat){
                if(packageInfo != null) {
                    ((androidx.appcompat.widget.SwitchCompat) view).setChecked(blockedPackages != null
                            && blockedPackages.contains(packageInfo.activityInfo.packageName));
                } else {
                    ((androidx.appcompat.widget.SwitchCompat) view).setChecked(false);
                }

            } else if(view instanceof ToggleButton){
                if(packageInfo != null) {
                    ((ToggleButton) view).setChecked(blockedPackages != null
                            && blockedPackages.contains(packageInfo.activityInfo.packageName));
                } else {
                    ((ToggleButton) view).setChecked(false);
                }

            }
            return convertView;
        }
    }
    private class PackageLoaderTask extends android.os.AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // The application context is used for the query, so the loader does not hold the
                // activity while it runs.
                if(popupType == 0) {
                    installedApps = AppUtils.getInstalledApps(getActivity().getApplicationContext(), false);
                } else {
                    installedApps = AppUtils.getFilteredApps(getActivity().getApplicationContext());
                }
            }catch(final java.lang.Exception e){
                e.printStackTrace();
                // On failure the list becomes empty, so onPostExecute still shows an empty screen
                // instead of failing.
                Logger.info(TAG, "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]");
                installedApps = new ArrayList<>();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            // If the activity is finishing, the views are left alone and loadTask keeps its
            // reference.
            if(getActivity().isFinishing()){  //Don't do much more if activity is finishing
                return;
            }
            adapter = new InstalledAppAdapter(getActivity(), installedApps);
            // This runs once per task, so the sections are added a single time for each load.
            concatAdapter.addAdapter(adapter);
            concatAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
            concatAdapter.addView(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.popup_blocker_footer), false);
            concatAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
            listView.setAdapter(concatAdapter);
            //Hide the progress indicator
            listLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // Cleared so onDestroy does not try to cancel a task that has already finished.
            loadTask = null;
        }
    }

}
