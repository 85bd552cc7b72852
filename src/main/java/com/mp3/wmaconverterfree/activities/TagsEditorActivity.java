/*
 * Edits a track's tags and cover art and returns them to the caller. It reads the file path and a
 * TrackMetadata from the launching intent, fills the text fields, and lets the user pick or clear
 * a cover image through the system content picker. setTags packs the fields and coverArtPath into
 * a new TrackMetadata and finishes with RESULT_OK. Backing out goes through a dialog that either
 * saves the same way or finishes with no result set. Only filePath and coverArtPath are put into
 * the saved state.
 */
package com.mp3.wmaconverterfree.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.mp3.wmaconverterfree.R;
import com.mp3.wmaconverterfree.TrackMetadata;
import com.mp3.wmaconverterfree.utils.AdManager;
import com.mp3.wmaconverterfree.utils.FilePathHelper;

import java.io.File;

public class TagsEditorActivity extends AppCompatActivity {

    private Button chooseCoverArtButton;
    private Button removeCoverArtButton;

    /**
     * Local file path of the chosen cover, or null when there is none. The remove button is
     * visible only while it is set.
     */
    private String coverArtPath;
    private ImageView coverArtView;

    private EditText songTitle;
    private EditText artistName;
    private EditText albumTitle;
    private EditText composerName;
    private EditText genre;
    private EditText albumYear;
    private EditText trackNumber;

    /**
     * Path of the track being edited; here it is used only to derive a default title.
     */
    private String filePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the cover picker started in onCreate. The content URI is turned
        // into a file path, and if that gives null the previous cover stays.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            coverArtPath = FilePathHelper.getPath(this, data.getData());

            if (coverArtPath != null) {
                coverArtView.setImageURI(Uri.fromFile(new File(coverArtPath)));
                removeCoverArtButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; the dialog decides between saving and discarding.
        new ExitConfirmDialog().show(getFragmentManager(), "confirm_exit_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_editor);

        AdManager.loadInterstitial(this);

        AdManager.loadBanner(this, R.id.adView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.set_info);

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

        chooseCoverArtButton = (Button) findViewById(R.id.choose_cover_art);
        removeCoverArtButton = (Button) findViewById(R.id.remove_cover_art);
        coverArtView = (ImageView) findViewById(R.id.meta_cover_art);

        songTitle = (EditText) findViewById(R.id.meta_song_title);
        albumTitle = (EditText) findViewById(R.id.meta_album_title);
        composerName = (EditText) findViewById(R.id.meta_composer_title);
        artistName = (EditText) findViewById(R.id.meta_artist_name);
        trackNumber = (EditText) findViewById(R.id.meta_track_number);
        albumYear = (EditText) findViewById(R.id.meta_album_year);
        genre = (EditText) findViewById(R.id.meta_genre);

        // On first launch the fields come from the intent extras. On recreation only the two saved
        // paths are read here; the text fields are not filled from the bundle.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                filePath = bundle.getString("EXTRA_FILE_PATH");
                TrackMetadata metadata = (TrackMetadata) bundle.getSerializable("EXTRA_META_DATA");
                if (metadata != null) {
                    songTitle.setText(metadata.getTitle());
                    albumTitle.setText(metadata.getAlbum());
                    composerName.setText(metadata.getComposer());
                    artistName.setText(metadata.getArtist());
                    trackNumber.setText(metadata.getTrackNumber());
                    albumYear.setText(metadata.getYear());
                    genre.setText(metadata.getGenre());
                    coverArtPath = metadata.getCoverArtPath();
                    if (coverArtPath != null) {
                        coverArtView.setImageURI(Uri.fromFile(new File(coverArtPath)));
                        removeCoverArtButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            filePath = savedInstanceState.getString("EXTRA_FILE_PATH");
            coverArtPath = savedInstanceState.getString("coverArtPath");
            if (coverArtPath != null) {
                coverArtView.setImageURI(Uri.fromFile(new File(coverArtPath)));
                removeCoverArtButton.setVisibility(View.VISIBLE);
            }
        }

        // When the title is blank, the file name without its last extension is used. For example,
        // "/music/Live.Set.wma" gives "Live.Set", and a name with no dot is kept whole.
        if (filePath != null && songTitle.getText().toString().isEmpty()) {
            String name = filePath.substring(filePath.lastIndexOf("/") + 1);
            int dot = name.lastIndexOf('.');
            if (dot != -1) {
                name = name.substring(0, dot);
            }
            songTitle.setText(name);
        }

        chooseCoverArtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image comes back to onActivityResult with request code 1.
                startActivityForResult(intent, 1);
            }
        });

        removeCoverArtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the path shows the default artwork again and hides this button until a
                // new cover is picked.
                if (coverArtPath != null) {
                    coverArtPath = null;
                    coverArtView.setImageResource(R.drawable.bg_default_album_art);
                    removeCoverArtButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones read back in onCreate when savedInstanceState is not null.
        outState.putString("EXTRA_FILE_PATH", filePath);
        outState.putString("coverArtPath", coverArtPath);
    }

    /**
     * Each field is read as text, so an empty field gives an empty string rather than null. The
     * view argument is never read. The caller gets the metadata under "EXTRA_META_DATA" with
     * RESULT_OK.
     */
    public void setTags(View view) {
        String title = songTitle.getText().toString();
        String artist = artistName.getText().toString();
        String album = albumTitle.getText().toString();
        String composer = composerName.getText().toString();
        String genre = this.genre.getText().toString();
        String year = albumYear.getText().toString();
        String track = trackNumber.getText().toString();

        TrackMetadata metadata = new TrackMetadata(title, artist, album, composer, genre, year, track, coverArtPath, true);

        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        bundle.putSerializable("EXTRA_META_DATA", metadata);

        intent.putExtras(bundle);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Shown on back press. Save runs setTags on the host activity, so the host must be a
     * TagsEditorActivity.
     */
    public static class ExitConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.discard_changes)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((TagsEditorActivity) getActivity()).setTags(getView());
                        }
                    })
                    .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Finishes without setResult, so the caller gets no metadata back.
                            getActivity().finish();
                        }
                    })
                    .create();
        }
    }
}
