/*
 * Checks settings through the screens that use them. A theme change should recreate both the
 * settings screen and, on resume, the main screen in night mode. Unticking the notification option
 * should survive and stop the completion notification. The folder picker should list subfolders by
 * name under a ".." entry, hand the chosen folder with a trailing slash to the main screen and
 * preferences, and open the root "/". Each test gets a freshly launched main screen from the field
 * initializers, as JUnit creates a new instance per test.
 */
package com.mp3.wmaconverterfree;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.mp3.wmaconverterfree.activities.MainActivity;
import com.mp3.wmaconverterfree.activities.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ActivityController<MainActivity> mainController = AndroidHost.launch();
    private final MainActivity main = mainController.get();

    private ActivityController<SettingsActivity> openSettings() {
        // Settings is the only menu item; its intent is then replayed into a real
        // SettingsActivity.
        shadowOf(main).clickMenuItem(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
        // The preference fragment lives in R.id.container.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean isNight(Context context) {
        // Keeps only the night bits of uiMode.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void themeChangeRecreatesScreensInNightMode() {
        ActivityController<SettingsActivity> settings = openSettings();
        SettingsActivity before = settings.get();
        Preference theme = fragment(settings).findPreference("theme");
        // Calls the listener directly, as choosing "dark" in the list would.
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark");
        // Runs the posted recreation of the settings screen.
        shadowOf(main.getMainLooper()).idle();

        // A different instance shows the settings screen was recreated.
        assertTrue(settings.get() != before && isNight(settings.get()));
        settings.pause().stop().destroy();
        // The resume runs MainActivity.onResume, where the recreate flag takes effect.
        mainController.pause().resume();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(mainController.get() != main && isNight(mainController.get()));
    }

    @Test
    public void uncheckedNotificationSticksAndNoneFollowsConversion() throws Exception {
        ListView list = (ListView) fragment(openSettings()).getView().findViewById(android.R.id.list);
        // The test expects the item at position 2 to be the completion notification checkbox,
        // which starts ticked.
        list.performItemClick(null, 2, 2);
        assertFalse(AppPrefs.isCompletionNotificationEnabled(main));

        // With the option off, the conversion should still report completion but post no
        // notification 99.
        AppPrefs.setOutputFolder(main, tmp.getRoot() + "/");
        String done = new AndroidHost().convert(main, AndroidHost.makeWma(tmp.newFile("Song.wma"), 1));
        assertEquals(main.getString(R.string.conversion_completed) + "\n" + tmp.getRoot() + "/Song.mp3", done);
        assertNull(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99));
    }

    @Test
    public void folderChosenInPickerBecomesOutputFolderAndRootOpens() throws Exception {
        // Made in reverse order so the picker's a-then-b listing shows a sort by name.
        tmp.newFolder("b");
        tmp.newFolder("a");
        // Stored without a trailing slash to check that the picker still opens this folder.
        AppPrefs.setOutputFolder(main, tmp.getRoot().getPath());
        main.chooseFolder(null);
        shadowOf(main.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listView);
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("a", list.getItemAtPosition(1));
        assertEquals("b", list.getItemAtPosition(2));

        // Clicking b enters it, and the dialog title shows its path.
        list.performItemClick(null, 2, 2);
        assertEquals(tmp.getRoot() + "/b", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // Confirming passes the folder to onDirectorySelected, which appends the slash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(tmp.getRoot() + "/b/", ((TextView) main.findViewById(R.id.output_folder)).getText().toString());
        assertEquals(tmp.getRoot() + "/b/", AppPrefs.getOutputFolder(main));

        // The root should open with "/" as its title.
        AppPrefs.setOutputFolder(main, "/");
        main.chooseFolder(null);
        shadowOf(main.getMainLooper()).idle();
        assertEquals("/", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }
}
