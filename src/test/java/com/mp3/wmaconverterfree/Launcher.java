/*
 * Starts the app from the command line, sets the output folder and converts the input given as
 * system properties, then prints the input path, output folder and status text.
 */
package com.mp3.wmaconverterfree;

import android.widget.TextView;

import com.mp3.wmaconverterfree.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=Launcher [-Dinput=FILE] [-Doutput=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = AndroidHost.launch().get();
        AndroidHost host = new AndroidHost();

        String output = System.getProperty("output");
        if (output != null) {
            // Goes through onDirectorySelected so the stored folder gets the trailing slash.
            activity.onDirectorySelected(new File(output).getAbsoluteFile());
        }
        String input = System.getProperty("input");
        if (input != null) {
            AndroidHost.pick(activity, new File(input));
            // Waits up to ten minutes for a long input to finish.
            host.convert(activity, 600000);
        }

        for (int id : new int[]{R.id.input_path, R.id.output_folder, R.id.status}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
    }
}
