/*
 * Shows nothing: deletes the file named by the EXTRA_O_FILE extra, removes notification 99, the
 * one ConvertTest reads after a conversion, and finishes at once.
 */
package com.mp3.wmaconverterfree.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

import java.io.File;

/**
 * Deletes the converted file from the completion notification's action
 */
public class DeleteFileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new File(getIntent().getStringExtra("EXTRA_O_FILE")).delete();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(99);

        finish();
    }
}
