/*
 * Drives the main screen: the user picks an input with request code 1, can edit its tags with
 * request code 2 and chooses an output folder, and convert then starts MainService with the input
 * path, its duration, the output file and the tags. Progress comes back as "update.ui.action"
 * broadcasts that move the bar and status text. The outcome is read from the public static flags,
 * which showResult reports once and then clears. A launch from the completion notification carries
 * EXTRA_O_FILE and shows the finished result straight away. Input path and tags survive recreation
 * through the saved instance state.
 */
package com.mp3.wmaconverterfree.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.wmaconverterfree.AppPrefs;
import com.mp3.wmaconverterfree.BaseActivity;
import com.mp3.wmaconverterfree.R;
import com.mp3.wmaconverterfree.TrackMetadata;
import com.mp3.wmaconverterfree.service.MainService;
import com.mp3.wmaconverterfree.utils.FilePathHelper;

import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.util.Locale;

public class MainActivity extends BaseActivity implements FilePickerDialog.DirectoryListener {

    /**
     * Static, so they outlive this instance; showResult reports the first one set, checking done,
     * then failed, then canceled, and resets all three.
     */
    public static boolean conversionDone = false;
    public static boolean conversionFailed = false;
    public static boolean conversionCanceled = false;
    /**
     * SettingsTest expects a theme change to recreate this screen on its next resume; onResume
     * clears the flag before recreate() so it fires once.
     */
    public static boolean shouldRecreate = false;

    /**
     * Null until a file is picked or when the picked Uri has no file path; convert does nothing
     * while it is null.
     */
    private String inputPath;
    private String outputPath;
    /**
     * Null until the tags editor returns, and reset on every new input because tags belong to one
     * file.
     */
    private TrackMetadata metadata;

    private TextView inputView;
    private TextView outputFolderView;
    private TextView statusView;
    private ProgressBar progressBar;

    /**
     * Receives the service's broadcasts; when one carries EXTRA_O_FILE, that path replaces the
     * planned one, so the shown result names the file actually written, such as "Song(0).mp3" in
     * ConvertTest.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("EXTRA_PROGRESS_TEXT");
            if (intent.hasExtra("EXTRA_O_FILE")) {
                outputPath = intent.getStringExtra("EXTRA_O_FILE");
            }
            // A broadcast without a progress extra sets the bar to 0.
            progressBar.setProgress(intent.getIntExtra("EXTRA_PROGRESS", 0));

            // Non-empty text is a progress update; empty or missing text once
            // MainService.isConverting is false marks the end, and showResult picks the message
            // from the flags. Empty text while still converting changes only the bar.
            if (text != null && !text.isEmpty()) {
                statusView.setText(text);
            } else if (!MainService.isConverting) {
                showResult();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        inputView = (TextView) findViewById(R.id.input_path);
        outputFolderView = (TextView) findViewById(R.id.output_folder);
        statusView = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        outputFolderView.setText(AppPrefs.getOutputFolder(this));
        // Registered here and unregistered in onDestroy, so updates arrive for as long as this
        // instance exists, including while it is paused.
        registerReceiver(progressReceiver, new IntentFilter("update.ui.action"));
        // A launcher intent has no EXTRA_O_FILE and is ignored here.
        showNotificationResult(getIntent());
        // setInput clears the tags, so they must be restored after it, not before.
        if (savedInstanceState != null) {
            setInput(savedInstanceState.getString("EXTRA_I_PATH"));
            metadata = (TrackMetadata) savedInstanceState.getSerializable("EXTRA_META_DATA");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_I_PATH", inputPath);
        outState.putSerializable("EXTRA_META_DATA", metadata);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRecreate) {
            shouldRecreate = false;
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Settings is the only menu item, so onOptionsItemSelected opens settings without checking
        // which item was chosen.
        menu.add(R.string.action_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled picker or editor leaves the input and tags as they were.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Code 1 comes from pickFile and code 2 from editTags.
        if (requestCode == 1) {
            // FilePathHelper returns null for a Uri with no file behind it, which leaves no input
            // to convert.
            setInput(FilePathHelper.getPath(this, data.getData()));
        } else if (requestCode == 2) {
            metadata = (TrackMetadata) data.getSerializableExtra("EXTRA_META_DATA");
        }
    }

    @Override
    public void onDirectorySelected(File directory) {
        // The trailing slash lets convert append the file name directly.
        AppPrefs.setOutputFolder(this, directory.getPath() + "/");
        outputFolderView.setText(AppPrefs.getOutputFolder(this));
    }

    public void pickFile(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, 1);
    }

    public void editTags(View view) {
        Intent intent = new Intent(this, TagsEditorActivity.class);
        // The editor gets the path and any earlier tags; TagsEditorTest expects it to prefill the
        // title from the file name and to show tags saved before.
        intent.putExtra("EXTRA_FILE_PATH", inputPath);
        intent.putExtra("EXTRA_META_DATA", metadata);
        startActivityForResult(intent, 2);
    }

    public void chooseFolder(View view) {
        new FilePickerDialog().setListener(this).show(getFragmentManager(), "dir_picker_dialog");
    }

    public void convert(View view) {
        if (inputPath == null) {
            return;
        }
        // Drops only the last extension: "Song One.wma" gives "Song One", "a.b.wma" gives "a.b",
        // and a name with no dot is kept whole.
        String name = new File(inputPath).getName();
        if (name.lastIndexOf('.') != -1) {
            name = name.substring(0, name.lastIndexOf('.'));
        }

        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_START");
        intent.putExtra("EXTRA_I_PATH", inputPath);
        // May be null when the duration can't be read; the service still gets the start request.
        intent.putExtra("EXTRA_I_DURATION", readDuration(inputPath));
        // Folder, bare name and lower-cased format, e.g. "/out/" + "Song" + ".mp3"; ConvertTest
        // expects the service to pick "Song(0).mp3" when this file already exists.
        intent.putExtra("EXTRA_O_FILE", AppPrefs.getOutputFolder(this) + name + "."
                + AppPrefs.getOutputFormat(this).toLowerCase());
        intent.putExtra("EXTRA_FILE_NAME", name);
        // Null when no tags were edited.
        intent.putExtra("EXTRA_META", metadata);
        startService(intent);
    }

    public void cancel(View view) {
        // ConvertTest expects a stop to end with the canceled message and no output file left.
        startService(new Intent(this, MainService.class).setAction("ACTION_STOP"));
    }

    /**
     * Reads the length of the input as HH:MM:SS, null when it can't be read
     */
    private static String readDuration(String path) {
        try {
            // Seconds are split into hours, minutes and seconds: 600 gives 0, 600 / 60 % 60 = 10
            // and 0, so "00:10:00"; Locale.US keeps the digits ASCII, and 100 hours or more gives
            // a three-digit hour field.
            int seconds = AudioFileIO.read(new File(path)).getAudioHeader().getTrackLength();
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setInput(String path) {
        inputPath = path;
        metadata = null;
        inputView.setText(path);
    }

    /**
     * Shows the finished conversion that the completion notification opens
     */
    private void showNotificationResult(Intent intent) {
        if (intent.hasExtra("EXTRA_O_FILE")) {
            setInput(intent.getStringExtra("EXTRA_I_PATH"));
            outputPath = intent.getStringExtra("EXTRA_O_FILE");
            // Lets showResult report completion with the output path just set.
            conversionDone = true;
            showResult();
        }
    }

    private void showResult() {
        if (conversionDone) {
            statusView.setText(getString(R.string.conversion_completed) + "\n" + outputPath);
        } else if (conversionFailed) {
            statusView.setText(R.string.conversion_failed);
        } else if (conversionCanceled) {
            statusView.setText(R.string.conversion_canceled);
        }
        // With no flag set, showResult leaves the status text as it is.
        conversionDone = false;
        conversionFailed = false;
        conversionCanceled = false;
    }
}
