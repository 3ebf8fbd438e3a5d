/*
 * Hosts TtsSettingsFragment under a titled toolbar with an up arrow, and forwards the intent's
 * extras to it. The fragment is added only on first creation. After a configuration change the
 * restored instance is looked up by tag, so settingsFragment points at the live fragment. A back
 * press calls its returnResult before the activity closes.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.fragment.TtsSettingsFragment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;

/**
 * The text to speech settings screen.
 */
public class TtsActivity extends BaseActivity {
    /**
     * Made in onCreate, or found again by its tag after a configuration change.
     */
    private TtsSettingsFragment settingsFragment;

    @Override
    public void onBackPressed() {
        // returnResult runs before super, while the activity is still open. The null check covers
        // a tag lookup that found nothing.
        if (settingsFragment != null) settingsFragment.returnResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_frame);

        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(StringIds.text_to_speech);

        // don't recreate the fragment on a configuration change
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            settingsFragment = new TtsSettingsFragment();
            settingsFragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(IdIds.frg_container, settingsFragment, "ttsSettingsFragment");
            ft.commit();
        } else {
            // The tag must match the one used in add above, or the lookup yields null.
            settingsFragment = (TtsSettingsFragment)
                    getSupportFragmentManager().findFragmentByTag("ttsSettingsFragment");
        }
    }

}
