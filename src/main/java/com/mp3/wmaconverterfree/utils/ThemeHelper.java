/*
 * Applies the user's saved light, dark or automatic night mode to an activity, then the
 * no-action-bar app theme.
 */
package com.mp3.wmaconverterfree.utils;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.mp3.wmaconverterfree.R;
import com.mp3.wmaconverterfree.AppPrefs;

public class ThemeHelper {

    public static void applyTheme(AppCompatActivity activity) {
        final String theme = AppPrefs.getThemeMode(activity);

        // Any other stored value leaves the current default night mode unchanged.
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case "auto":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
                break;
        }

        // setTheme affects only views inflated afterwards, so call this before setContentView.
        activity.setTheme(R.style.AppTheme_NoActionBar);
    }
}
