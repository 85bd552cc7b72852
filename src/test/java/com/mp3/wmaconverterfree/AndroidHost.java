package com.mp3.wmaconverterfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.mp3.wmaconverterfree.activities.MainActivity;
import com.mp3.wmaconverterfree.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: starts MainActivity from the launcher, hands
 * the service intents the app starts to MainService and runs the main looper while ffmpeg works.
 */
public class AndroidHost {

    /**
     * One service instance is kept across starts, as Android does; it is rebuilt only after it has
     * stopped itself. startId grows by one per start.
     */
    private ServiceController<MainService> service;
    private int startId;

    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Answers the activity that the given one started for a result, as the user would
     */
    public static void answer(Activity activity, Intent result) {
        // Taking the request consumes it. receiveResult delivers the answer to onActivityResult
        // with the request's original code.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
    }

    public void runServices() {
        Intent intent;
        // Loops until no started service intents are left, so starts queued while handling earlier
        // ones are also run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(MainService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // Idling the main looper delivers posted work and broadcasts such as progress updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes a WMA input of the given length with Debian's ffmpeg
     */
    public static File makeWma(File file, int seconds) throws Exception {
        // Needs ffmpeg on the PATH. It writes a 440 Hz sine of the given length as wmav2; -y
        // overwrites the empty file TemporaryFolder made.
        new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-c:a", "wmav2", "-y", file.getPath())
                .inheritIO().start().waitFor();
        return file;
    }

    /**
     * Picks the input on the main screen as the file picker's result
     */
    public static void pick(MainActivity activity, File input) {
        activity.pickFile(null);
        // An absolute file Uri makes FilePathHelper return the full path.
        answer(activity, new Intent().setData(Uri.fromFile(input.getAbsoluteFile())));
    }

    /**
     * Presses Convert on the main screen and returns what the screen says once it has ended
     */
    public String convert(MainActivity activity, long timeoutMillis) throws InterruptedException {
        activity.findViewById(R.id.convert).performClick();
        awaitConversion(timeoutMillis);
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    public String convert(MainActivity activity, File input) throws InterruptedException {
        pick(activity, input);
        return convert(activity, 60000);
    }

    /**
     * Runs until the conversion has ended, at most the given time
     */
    public void awaitConversion(long timeoutMillis) throws InterruptedException {
        // The timeout is wall-clock time. The sleep gives ffmpeg time to work, and the last
        // runServices delivers the broadcast that shows the result.
        long end = System.currentTimeMillis() + timeoutMillis;
        runServices();
        while (MainService.isConverting && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            runServices();
        }
        runServices();
    }
}
