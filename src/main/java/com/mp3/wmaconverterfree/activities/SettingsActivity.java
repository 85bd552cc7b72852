/*
 * Shows the app's preference screen under a toolbar with a back arrow and a banner ad. The nested
 * fragment loads the preferences from XML and watches the notification and theme entries. While
 * resumed, it also listens for shared-preference writes. A theme change then recreates this
 * activity and flags MainActivity to do the same.
 */
package com.mp3.wmaconverterfree.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mp3.wmaconverterfree.BaseActivity;
import com.mp3.wmaconverterfree.R;
import com.mp3.wmaconverterfree.utils.AdManager;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        AdManager.loadBanner(this, R.id.adView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_settings);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            CheckBoxPreference showNotificationPref = (CheckBoxPreference) findPreference("showNotification");
            showNotificationPref.setOnPreferenceChangeListener(this);

            ListPreference themePref = (ListPreference) findPreference("theme");
            themePref.setOnPreferenceChangeListener(this);

            // The version row shows a fixed summary.
            findPreference("version").setSummary("1.0");
        }

        @Override
        public void onPause() {
            super.onPause();
            // Paired with registration in onResume, so preference writes are only acted on while
            // the screen is visible.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Returning true lets the framework store the checkbox value. For the theme, false stops
         * the framework from storing it. The value is written here instead, and that write reaches
         * onSharedPreferenceChanged, which recreates the activity. Changes to any other key are
         * refused.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean handled = false;
            if (preference.getKey().equals("showNotification")) {
                handled = true;
            } else if (preference.getKey().equals("theme")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                preferences.edit().putString("theme", newValue.toString()).apply();
            }
            return handled;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Sets MainActivity.shouldRecreate so that screen also picks up the new theme, then
         * rebuilds this activity to apply it.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("theme")) {
                MainActivity.shouldRecreate = true;
                getActivity().recreate();
            }
        }
    }
}
