/*
 * Base for screens that apply ThemeHelper's theme on creation.
 */
package com.mp3.wmaconverterfree;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mp3.wmaconverterfree.utils.ThemeHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, before any view inflates.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}
