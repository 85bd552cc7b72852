/*
 * Runs real conversions under Robolectric, using AndroidHost to start MainService and ffmpeg to
 * make WMA inputs in a temporary folder. Each test presses the main screen's buttons as a user
 * would and checks the status text against the output files read back with jaudiotagger: tags and
 * cover, bitrate mode, container format and free-name numbering. Others check the progress
 * notification and wake lock while converting, cancel and failure messages, and the completion
 * notification's open and delete actions.
 */
package com.mp3.wmaconverterfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mp3.wmaconverterfree.activities.DeleteFileActivity;
import com.mp3.wmaconverterfree.activities.MainActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AndroidHost host = new AndroidHost();
    private MainActivity main;
    private String out;

    @Before
    public void setUp() {
        main = AndroidHost.launch().get();
        // Ends in a slash because MainActivity appends the file name directly.
        out = tmp.getRoot() + "/out/";
        AppPrefs.setOutputFolder(main, out);
    }

    private String done(String name) {
        // e.g. done("Song.mp3") is the completed text, a newline and tmp/out/Song.mp3, which is
        // exactly what showResult prints.
        return main.getString(R.string.conversion_completed) + "\n" + out + name;
    }

    private void setFormat(String format, String bitrate) {
        // commit() writes synchronously so the next conversion reads the new values; the bitrate
        // goes in as a string because AppPrefs parses it.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("outputFormat", format).putString("bitrate", bitrate).commit();
    }

    @Test
    public void convertsWithEditedTags() throws Exception {
        File cover = tmp.newFile("cover.png");
        // An 8x8 black image is enough; the test checks only that artwork is present.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", cover);
        AndroidHost.pick(main, AndroidHost.makeWma(tmp.newFile("Song One.wma"), 2));
        main.editTags(null);
        // Delivered as the tags editor's result, so MainActivity holds these tags when Convert is
        // pressed.
        AndroidHost.answer(main, new Intent().putExtra("EXTRA_META_DATA", new TrackMetadata(
                "Title", "Artist", "Album", "Composer", "Rock", "2001", "7", cover.getPath(), true)));
        assertEquals(done("Song One.mp3"), host.convert(main, 60000));
        Tag tag = AudioFileIO.read(new File(out + "Song One.mp3")).getTag();
        // Joining the fields into one string makes a single assertion report every mismatched tag
        // at once.
        assertEquals("Title Artist Album Composer Rock 2001 7", tag.getFirst(FieldKey.TITLE) + " "
                + tag.getFirst(FieldKey.ARTIST) + " " + tag.getFirst(FieldKey.ALBUM) + " "
                + tag.getFirst(FieldKey.COMPOSER) + " " + tag.getFirst(FieldKey.GENRE) + " "
                + tag.getFirst(FieldKey.YEAR) + " " + tag.getFirst(FieldKey.TRACK));
        assertNotNull(tag.getFirstArtwork());
    }

    @Test
    public void outputFollowsFormatBitrateAndFreeName() throws Exception {
        File input = AndroidHost.makeWma(tmp.newFile("Song.wma"), 2);

        // The test expects bitrate index "5" to give 128 kbit/s at a constant rate and index "11"
        // to give a variable rate.
        setFormat("MP3", "5");
        assertEquals(done("Song.mp3"), host.convert(main, input));
        AudioFile cbr = AudioFileIO.read(new File(out + "Song.mp3"));
        assertEquals("128", cbr.getAudioHeader().getBitRate());
        assertFalse(cbr.getAudioHeader().isVariableBitRate());

        setFormat("MP3", "11");
        // Song.mp3 already exists from the first run, so the service is expected to write
        // Song(0).mp3; FLAC and WMA later get new extensions and keep the plain name.
        assertEquals(done("Song(0).mp3"), host.convert(main, input));
        assertTrue(AudioFileIO.read(new File(out + "Song(0).mp3")).getAudioHeader().isVariableBitRate());

        setFormat("FLAC", "5");
        assertEquals(done("Song.flac"), host.convert(main, input));
        // Only the first four characters are compared, since the encoding description can carry
        // more after "FLAC".
        assertEquals("FLAC", AudioFileIO.read(new File(out + "Song.flac")).getAudioHeader().getEncodingType().substring(0, 4));

        setFormat("WMA", "5");
        assertEquals(done("Song.wma"), host.convert(main, input));
        // Converting WMA to WMA is expected to keep the input's encoding type.
        assertEquals(AudioFileIO.read(input).getAudioHeader().getEncodingType(),
                AudioFileIO.read(new File(out + "Song.wma")).getAudioHeader().getEncodingType());
    }

    @Test
    public void showsProgressAwakeThenCancelDeletesOutputAndUnreadableInputFails() throws Exception {
        TextView status = (TextView) main.findViewById(R.id.status);
        // Ten minutes of audio keeps the conversion running long enough to watch; readDuration
        // turns 600 seconds into the "00:10:00" in the pattern.
        AndroidHost.pick(main, AndroidHost.makeWma(tmp.newFile("Long.wma"), 600));
        main.findViewById(R.id.convert).performClick();
        // Elapsed / total time, a nonzero percent captured as group 1, then size and bitrate on a
        // second line.
        String progress = "\\d\\d:\\d\\d:\\d\\d / 00:10:00 \\(([1-9]\\d*)%\\)\nSize: \\d+kB, bitrate: [\\d.]+kbits/s";
        // Polls the main looper for up to 60 seconds until a progress line shows.
        for (long end = System.currentTimeMillis() + 60000; !status.getText().toString().matches(progress)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            host.runServices();
        }
        // Replacing the whole match with "$1%" leaves just the percent, e.g. "37%".
        String percent = status.getText().toString().replaceAll(progress, "$1%");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification under id 100 should show the same percent in parentheses as the status
        // text.
        assertEquals(main.getString(R.string.noti_content_text) + " (" + percent + ")",
                shadowOf(notifications.getNotification(100)).getContentText());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        main.findViewById(R.id.cancel).performClick();
        host.awaitConversion(60000);
        assertEquals(main.getString(R.string.conversion_canceled), status.getText().toString());
        // Canceling is expected to remove the partial output file.
        assertFalse(new File(out + "Long.mp3").exists());

        // newFile creates an empty Bad.wma that can't be converted; the failed text also shows the
        // canceled flag was cleared beforehand.
        assertEquals(main.getString(R.string.conversion_failed), host.convert(main, tmp.newFile("Bad.wma")));
    }

    @Test
    public void notificationOpensAndDeletesResult() throws Exception {
        host.convert(main, AndroidHost.makeWma(tmp.newFile("Song.wma"), 1));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(99);

        // Replays the notification's content intent into a fresh MainActivity, which shows the
        // result from its EXTRA_O_FILE.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals(done("Song.mp3"), ((TextView) opened.findViewById(R.id.status)).getText().toString());

        // The second action targets DeleteFileActivity, which should delete the file and remove
        // notification 99.
        Robolectric.buildActivity(DeleteFileActivity.class,
                shadowOf(notification.actions[1].actionIntent).getSavedIntent()).setup();
        assertFalse(new File(out + "Song.mp3").exists());
        assertNull(notifications.getNotification(99));
    }
}
