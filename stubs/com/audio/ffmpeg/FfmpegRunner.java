// Replacement for the FFmpeg Android library (not served): runs Debian's ffmpeg binary on a
// background thread and reports to the listener on the main looper.
package com.audio.ffmpeg;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class FfmpegRunner {

    private final Handler handler;
    private volatile Process process;

    public FfmpegRunner(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Starts ffmpeg with the arguments; each line it prints goes to onProgress, then onSuccess or
     * onFailure by its exit code, then onFinish. Nothing is reported once the process is killed.
     */
    public void execute(String[] args, final LineListener listener) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        final Process started = new ProcessBuilder(command).redirectErrorStream(true).start();
        started.getOutputStream().close();
        process = started;
        listener.onStart();

        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            Scanner scanner = new Scanner(started.getInputStream()).useDelimiter("[\r\n]+");
            while (scanner.hasNext()) {
                String line = scanner.next();
                output.append(line).append('\n');
                handler.post(() -> {
                    if (process == started) {
                        listener.onProgress(line);
                    }
                });
            }
            int exitCode;
            try {
                exitCode = started.waitFor();
            } catch (InterruptedException e) {
                exitCode = -1;
            }
            final boolean success = exitCode == 0;
            handler.post(() -> {
                if (process != started) {
                    return;
                }
                process = null;
                if (success) {
                    listener.onSuccess(output.toString());
                } else {
                    listener.onFailure(output.toString());
                }
                listener.onFinish();
            });
        }).start();
    }

    public void killRunningProcess() {
        Process running = process;
        process = null;
        if (running != null) {
            running.destroy();
        }
    }
}
