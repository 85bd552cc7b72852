/*
 * Checks the tags editor as the main screen opens it. Saved tags should return as the result,
 * survive the main screen's recreation with the input path, and prefill the next editor. Back
 * after a change should ask to save or discard, and the chosen cover should survive rotation and
 * be dropped once removed. The editor is started from the intent MainActivity built, so it gets
 * the same extras a user's launch would.
 */
package com.mp3.wmaconverterfree;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mp3.wmaconverterfree.activities.MainActivity;
import com.mp3.wmaconverterfree.activities.TagsEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagsEditorTest {

    private final ActivityController<MainActivity> mainController = AndroidHost.launch();
    /**
     * Not final because the first test swaps in the recreated instance.
     */
    private MainActivity main = mainController.get();

    /**
     * Opens the editor as the main screen does, for /music/Song One.wma
     */
    private ActivityController<TagsEditorActivity> openEditor() {
        main.editTags(null);
        // Peeked rather than taken, so AndroidHost.answer can still take this pending request and
        // deliver the editor's result.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TagsEditorActivity.class, intent).setup();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static TrackMetadata result(Activity activity) {
        // Reads the tags the editor handed back in its result intent.
        return (TrackMetadata) shadowOf(activity).getResultIntent().getSerializableExtra("EXTRA_META_DATA");
    }

    @Test
    public void savedTagsReturnToMainScreenAndFillTheNextEditorAfterRotation() {
        // The path need not exist; the editor is expected to show "Song One" as the title, the
        // file name without extension.
        AndroidHost.pick(main, new File("/music/Song One.wma"));
        TagsEditorActivity editor = openEditor().get();
        assertEquals("Song One", field(editor, R.id.meta_song_title).getText().toString());
        field(editor, R.id.meta_artist_name).setText("Artist");
        field(editor, R.id.meta_track_number).setText("3");
        ArrayList<View> save = new ArrayList<>();
        // Finds the Save button by its label.
        editor.getWindow().getDecorView().findViewsWithText(save, editor.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        assertTrue(editor.isFinishing());

        // Hands the editor's result to the main screen as the reply to its tags request.
        AndroidHost.answer(main, shadowOf(editor).getResultIntent());
        // Recreation goes through the saved instance state, which must keep both the input path
        // and the tags.
        main = mainController.recreate().get();
        assertEquals("/music/Song One.wma", ((TextView) main.findViewById(R.id.input_path)).getText().toString());
        TagsEditorActivity again = openEditor().get();
        assertEquals("Artist", field(again, R.id.meta_artist_name).getText().toString());
        assertEquals("3", field(again, R.id.meta_track_number).getText().toString());
    }

    @Test
    public void backAsksToSaveOrDiscard() {
        // Runs once per dialog button, each time with a fresh editor.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            TagsEditorActivity editor = openEditor().get();
            field(editor, R.id.meta_album_title).setText("Album");
            editor.onBackPressed();
            // Lets the confirmation dialog show.
            shadowOf(editor.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(editor.getMainLooper()).idle();

            assertTrue(editor.isFinishing());
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals("Album", result(editor).getAlbum());
            } else {
                // Discarding is expected to finish with RESULT_CANCELED and no tags.
                assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
            }
        }
    }

    @Test
    public void coverArtKeptThroughRotationAndRemovedIsNotSaved() {
        ActivityController<TagsEditorActivity> controller = openEditor();
        controller.get().findViewById(R.id.choose_cover_art).performClick();
        // Answers the editor's image picker with a file Uri.
        AndroidHost.answer(controller.get(), new Intent().setData(Uri.fromFile(new File("/pictures/cover.png"))));
        // After recreation the remove button should still show, so the chosen cover survives.
        TagsEditorActivity editor = controller.recreate().get();
        View remove = editor.findViewById(R.id.remove_cover_art);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Saves directly without a view; the result should hold the cover path.
        editor.setTags(null);
        assertEquals("/pictures/cover.png", result(editor).getCoverArtPath());

        // Removing hides the button, and the next save should carry no cover.
        remove.performClick();
        assertEquals(View.GONE, remove.getVisibility());
        editor.setTags(null);
        assertNull(result(editor).getCoverArtPath());
    }
}
