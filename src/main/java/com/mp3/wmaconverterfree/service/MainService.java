/*
 * Runs a single FFmpeg audio conversion as a foreground service and reports its progress. An
 * ACTION_START intent supplies the input path, duration, output path, file name and track
 * metadata. The service picks a free output name, builds FFmpeg arguments from the saved format
 * and bitrate, and hands them to FfmpegRunner with a listener. That listener turns each progress
 * line into a percentage, updates the ongoing notification and broadcasts "update.ui.action" to
 * the UI, and on success may write tags and post a completion notification. ACTION_STOP or the
 * listener's finish kills the process, drops foreground state and stops the service, while the
 * static isConverting flag refuses a second start meanwhile.
 */
package com.mp3.wmaconverterfree.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.audio.ffmpeg.FfmpegRunner;
import com.audio.ffmpeg.LineListener;
import com.mp3.wmaconverterfree.R;
import com.mp3.wmaconverterfree.activities.DeleteFileActivity;
import com.mp3.wmaconverterfree.activities.MainActivity;
import com.mp3.wmaconverterfree.TrackMetadata;
import com.mp3.wmaconverterfree.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

public class MainService extends Service {

    /**
     * Set when a start request is accepted and cleared by finishService and onDestroy; while it is
     * true, further ACTION_START intents are ignored. Being static, other classes can read it
     * without binding.
     */
    public static boolean isConverting = false;

    /**
     * Returned from onBind, so a client bound in the same process can call getService and reach
     * this instance directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Created once in onCreate and reused for every start; finishService kills whatever process it
     * is running.
     */
    private FfmpegRunner converter;
    /**
     * Tag data from the start intent; writeTags sets it to null afterwards, so it serves only one
     * conversion.
     */
    private TrackMetadata metadata;
    private Context appContext;
    /**
     * Input length as an HH:MM:SS string, used as the denominator for progress percentages.
     */
    private String totalDuration;
    private String inputPath;
    /**
     * May be replaced in onStartCommand by a free name; the listener, tag writer, notifications
     * and deleteOutputFile all read the final value.
     */
    private String outputPath;
    private String fileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Partial wake lock built in onCreate, acquired when a conversion starts and released in
     * onDestroy, so the CPU keeps running while the screen is off.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Write extracted artwork to track tags (if any)
     *
     * @param tag Instance of {@link Tag}
     */
    private void setArtwork(Tag tag) throws IOException, FieldDataInvalidException {
        // Artwork is added only when a cover image path was extracted; otherwise the tag is left
        // without artwork.
        if (metadata.getCoverArtPath() != null) {
            File artworkFile = new File(metadata.getCoverArtPath());
            Artwork artwork = Artwork.createArtworkFromFile(artworkFile);

            tag.addField(artwork);
            tag.setField(artwork);
        }
    }

    /**
     * Write extracted metadata to track tags (if any)
     *
     * @param outputPath Output file path
     */
    private void writeTags(String outputPath) {
        try {
            // Reads the file FFmpeg has just written, so this must run only after a successful
            // conversion.
            AudioFile audioFile = AudioFileIO.read(new File(outputPath));
            Tag tag = audioFile.getTag();

            tag.setField(FieldKey.TITLE, metadata.getTitle());
            tag.setField(FieldKey.ARTIST, metadata.getArtist());
            tag.setField(FieldKey.ALBUM, metadata.getAlbum());
            tag.setField(FieldKey.COMPOSER, metadata.getComposer());
            tag.setField(FieldKey.GENRE, metadata.getGenre());


            // A NumberFormatException from year or track is caught here on its own, so artwork and
            // the commit still go ahead without those two fields.
            try {
                tag.setField(FieldKey.YEAR, String.valueOf(metadata.getYear()));
                tag.setField(FieldKey.TRACK, String.valueOf(metadata.getTrackNumber()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            setArtwork(tag);

            // Nothing reaches the file until commit; any other exception above, from reading or
            // from artwork, is printed and skips the commit.
            audioFile.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared even after a failure, so tags for this track are never written twice.
        metadata = null;
    }

    /**
     * Build FFmpeg arguments depending on the requested codec type
     *
     * @return Built custom commands
     */
    private String[] buildCommandArgs() {
        // The format is read from prefs at call time, the same value used for the output extension
        // in onStartCommand, and lowercased so "MP3" matches the cases.
        String codec = AppPrefs.getOutputFormat(this).toLowerCase();
        List<String> commandList = new ArrayList<>();

        // Every branch puts -i and the input first, then -vn to drop video streams such as
        // embedded cover images, and ends with -y and the output path so an existing file is
        // overwritten.
        switch (codec) {
            case "mp3":
                commandList.add("-i");
                commandList.add(inputPath);
                commandList.add("-vn");
                commandList.add("-c:a");
                commandList.add("libmp3lame");

                String q;

                // Indexes up to 10 choose a constant bitrate, passed with -b:a as a string entry.
                // Higher indexes use -q:a with the entry read as an integer from the same array.
                // The index is assumed to lie inside that array.
                if (AppPrefs.getBitrateIndex(this) <= 10) {
                    commandList.add("-b:a");
                    q = getResources().getStringArray(R.array.mp3_bitrate_values)[AppPrefs.getBitrateIndex(this)];
                } else {
                    commandList.add("-q:a");
                    q = String.valueOf(getResources()
                            .getIntArray(R.array.mp3_bitrate_values)[AppPrefs.getBitrateIndex(this)]);
                }

                commandList.add(q);
                commandList.add("-y");
                commandList.add(outputPath);
                break;

            // No -c:a is given, so FFmpeg picks its default encoder for the container named by the
            // output extension.
            case "flac":
            case "ogg":
                commandList.add("-i");
                commandList.add(inputPath);
                commandList.add("-vn");
                commandList.add("-y");
                commandList.add(outputPath);
                break;

            // Any other format copies the audio stream unchanged, with no re-encoding.
            default:
                commandList.add("-i");
                commandList.add(inputPath);
                commandList.add("-vn");
                commandList.add("-c:a");
                commandList.add("copy");
                commandList.add("-y");
                commandList.add(outputPath);
                break;
        }

        return commandList.toArray(new String[commandList.size()]);
    }

    /**
     * Function used to convert track duration to milliseconds
     *
     * @param duration XX:XX:XX
     * @return Converted milliseconds
     */
    private static double parseDurationMillis(String duration) {
        // Expects exactly three colon-separated whole numbers, and an empty string yields 0. A
        // fraction such as "45.12" would fail to parse, which is why onProgress strips it first.
        // Example: "01:02:03" gives 3600000 + 120000 + 3000 = 3723000.
        double millis = 0;

        if (!duration.isEmpty()) {
            String[] value = duration.split(":");

            long hoursInMillis = TimeUnit.HOURS.toMillis(Long.parseLong(value[0]));
            long minutesInMillis = TimeUnit.MINUTES.toMillis(Long.parseLong(value[1]));
            long secondsInMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(value[2]));

            millis = hoursInMillis + minutesInMillis + secondsInMillis;
        }

        return millis;
    }

    /**
     * Generates a random request code for an {@link PendingIntent}
     *
     * @return Random number between 0 and 99
     */
    private int randomRequestCode() {
        // Differing request codes keep PendingIntents apart; the result lies in 0 to 99.
        return new Random().nextInt(100);
    }

    /**
     * Deletes the unfinished output file when conversion is canceled
     */
    private void deleteOutputFile() {
        try {
            File file = new File(outputPath);
            // Only an existing regular file is removed. A missing path or a directory is left
            // alone, and failures are printed and ignored.
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs post conversion tasks and stops the service
     */
    private void finishService() {
        // The flag is cleared first, so the next ACTION_START is accepted.
        isConverting = false;
        // Kills any FFmpeg process still running, which is how ACTION_STOP cancels a conversion.
        converter.killRunningProcess();
        stopForeground(true);
        stopSelf();

        // Empty progress text tells the UI receiver that no conversion is in progress.
        Intent broadcastIntent = new Intent("update.ui.action");
        broadcastIntent.putExtra("EXTRA_PROGRESS_TEXT", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Creates a persistent notification while service is running
     */
    private void showForegroundNotification() {
        // The bar starts at 0 of 100; onProgress keeps this builder in the field and updates it.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif_converting)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_content_text))
                .setWhen(System.currentTimeMillis())
                .setProgress(100, 0, false);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent contentIntent =
                PendingIntent.getActivity(this, randomRequestCode(), notificationIntent, 0);

        notificationBuilder.setContentIntent(contentIntent);


        Notification notification = notificationBuilder.build();
        // The ongoing and no-clear flags keep the user from swiping the notification away while
        // converting.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Id 100 is shared with the onProgress updates and the cancel in onDestroy, so progress
        // replaces this notification in place.
        startForeground(100, notification);
    }

    /**
     * Shows a notification after conversion is done
     */
    public void showCompletionNotification() {
        Intent playIntent = new Intent();
        playIntent.setAction(Intent.ACTION_VIEW);
        // The open action views the output file with any app that accepts audio.
        playIntent.setDataAndType(Uri.fromFile(new File(outputPath)), "audio/*");
        // Request codes 0, 1 and 4 keep the three PendingIntents distinct. FLAG_CANCEL_CURRENT
        // replaces an older one, so the new output path is carried.
        PendingIntent pPlayIntent = PendingIntent.getActivity(this, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent deleteIntent = new Intent(this, DeleteFileActivity.class);
        deleteIntent.putExtra("EXTRA_O_FILE", outputPath);
        PendingIntent pDeleteIntent = PendingIntent.getActivity(this, 1, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("EXTRA_I_PATH", inputPath);
        mainIntent.putExtra("EXTRA_O_FILE", outputPath);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One-shot: the tap that opens MainActivity with both paths works only once.
        PendingIntent pMainIntent = PendingIntent.getActivity(this, 4, mainIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_done_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.conversion_completed))
                .setAutoCancel(true)
                .setContentIntent(pMainIntent)
                .addAction(R.drawable.ic_folder_white_24dp, getString(R.string.open), pPlayIntent)
                .addAction(R.drawable.ic_delete_white_24dp, getString(R.string.delete), pDeleteIntent);

        // Id 99 differs from the foreground id 100, so this notification survives stopForeground
        // and the cancel in onDestroy.
        notificationManager.notify(99, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Created here but not acquired; onStartCommand acquires it only for an accepted start.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "ConverterServiceLock");

        stopForeground(true);

        converter = new FfmpegRunner(this);
    }

    @Override
    public void onDestroy() {
        // Released only when held, because releasing an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        isConverting = false;
        stopForeground(true);

        notificationManager.cancel(100);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent or action, as on a sticky restart, returns START_NOT_STICKY with nothing
        // done.
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals("ACTION_START")) {

                // A start that arrives while converting is dropped and leaves the running job
                // untouched.
                if (isConverting) {
                    return START_NOT_STICKY;
                }

                metadata = (TrackMetadata) intent.getSerializableExtra("EXTRA_META");
                inputPath = intent.getStringExtra("EXTRA_I_PATH");
                totalDuration = intent.getStringExtra("EXTRA_I_DURATION");
                outputPath = intent.getStringExtra("EXTRA_O_FILE");
                fileName = intent.getStringExtra("EXTRA_FILE_NAME");
                // The flag is set before any work, so a start arriving during setup is already
                // refused.
                isConverting = true;
                // The lock and the foreground notification come before the slow work; onDestroy
                // releases the lock.
                wakeLock.acquire();

                showForegroundNotification();

                // Up to 99 alternatives are tried: if "song.mp3" exists, then "song(0).mp3", then
                // "song(1).mp3", and so on until a name is free. Folder and file name are joined
                // directly, so the folder string is expected to end with a separator.
                for (int i = 0; i < 99; i++) {
                    File outputFile = new File(outputPath);
                    if (outputFile.exists()) {
                        outputPath = AppPrefs.getOutputFolder(this) + fileName + "("
                                + String.valueOf(i) + ")." + AppPrefs.getOutputFormat(this).toLowerCase();
                    } else {
                        break;
                    }
                }

                // Creates the output folder and its parents before FFmpeg tries to write there.
                if (!new File(AppPrefs.getOutputFolder(this)).exists()) {
                    new File(AppPrefs.getOutputFolder(this)).mkdirs();
                }

                try {
                    // Arguments are built only now, after outputPath holds the final free name.
                    converter.execute(buildCommandArgs(), new LineListener() {
                        // All callbacks reuse one intent. Extras such as EXTRA_PROGRESS stay set
                        // on later broadcasts, because putExtra replaces only the same key.
                        Intent broadcastIntent = new Intent("update.ui.action");

                        @Override
                        public void onSuccess(String s) {
                            MainActivity.conversionDone = true;

                            // Tags are written only when metadata arrived and asks for them;
                            // writeTags then clears it.
                            if (metadata != null && metadata.shouldWriteTags()) {
                                writeTags(outputPath);
                            }

                            if (AppPrefs.isCompletionNotificationEnabled(appContext)) {
                                showCompletionNotification();
                            }

                            broadcastIntent.putExtra("EXTRA_PROGRESS_TEXT", "");
                            sendBroadcast(broadcastIntent);
                        }

                        @Override
                        public void onProgress(String line) {
                            String time = "";
                            // Each pattern lazily captures the text between two keys of an FFmpeg
                            // stats line. Example: "size= 512kB time=00:00:45.12 bitrate=
                            // 93.1kbits/s speed=..." gives time "00:00:45.12", size "512kB" and
                            // bitrate "93.1kbits/s". A line missing a pair leaves that value
                            // empty.
                            String regexTime = "time=(.+?)bitrate=";
                            Matcher matcherTime = Pattern.compile(regexTime).matcher(line);

                            if (matcherTime.find()) {
                                String output = matcherTime.group(1).trim();
                                // Drops the fraction so that parseDurationMillis gets HH:MM:SS,
                                // turning "00:00:45.12" into "00:00:45". Without a dot the time
                                // stays empty and no progress is reported.
                                int dot = output.lastIndexOf('.');
                                if (dot != -1) {
                                    time = output.substring(0, dot);
                                }
                            }

                            String size = "";
                            String regexSize = "size=(.+?)time=";
                            Matcher matcherSize = Pattern.compile(regexSize).matcher(line);

                            if (matcherSize.find()) {
                                size = matcherSize.group(1).trim();
                            }

                            String bitrate = "";
                            String regexBitrate = "bitrate=(.+?)speed=";
                            Matcher matcherBitrate = Pattern.compile(regexBitrate).matcher(line);

                            if (matcherBitrate.find()) {
                                bitrate = matcherBitrate.group(1).trim();
                            }

                            // Only lines that carry a time, during a run with a known duration,
                            // produce progress.
                            if (!time.isEmpty() && totalDuration != null) {
                                double currentMillis = parseDurationMillis(time);
                                double totalMillis = parseDurationMillis(totalDuration);
                                // Example: 45000 of 90000 ms gives 0.5 × 100 = 50.
                                int percentage = (int) ((currentMillis / totalMillis) * 100);

                                // The builder exists only once the foreground notification has
                                // been shown.
                                if (notificationBuilder != null) {
                                    notificationBuilder
                                            .setContentText(getString(R.string.noti_content_text) + " (" + percentage + "%)");
                                    notificationBuilder.setProgress(100, percentage, false);
                                    notificationManager.notify(100, notificationBuilder.build());
                                }

                                String progressText = getString(R.string.conversion_progress_text,
                                        time, totalDuration, percentage + "%", size, bitrate);

                                broadcastIntent.putExtra("EXTRA_PROGRESS", percentage);
                                broadcastIntent.putExtra("EXTRA_PROGRESS_TEXT", progressText);
                                broadcastIntent.putExtra("EXTRA_I_PATH", inputPath);
                                broadcastIntent.putExtra("EXTRA_O_FILE", outputPath);
                                sendBroadcast(broadcastIntent);

                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            // Records the failure for the activity and clears the progress text
                            // shown in the UI.
                            MainActivity.conversionFailed = true;

                            broadcastIntent.putExtra("EXTRA_PROGRESS_TEXT", "");
                            sendBroadcast(broadcastIntent);
                        }

                        @Override
                        public void onStart() {
                            broadcastIntent.putExtra("EXTRA_PROGRESS_TEXT", "");
                            sendBroadcast(broadcastIntent);
                        }

                        @Override
                        public void onFinish() {
                            broadcastIntent.putExtra("EXTRA_PROGRESS_TEXT", "");
                            sendBroadcast(broadcastIntent);

                            // finishService runs from this callback, from the catch below and from
                            // ACTION_STOP.
                            finishService();
                        }
                    });
                } catch (Exception e) {
                    // If execute itself throws, no callback is relied on: the failure is marked
                    // and the service is shut down here.
                    e.printStackTrace();
                    MainActivity.conversionFailed = true;
                    finishService();
                }
            } else if (intent.getAction().equals("ACTION_STOP")) {
                // Flags the cancel for the activity, removes the partial output, then kills FFmpeg
                // and stops the service.
                MainActivity.conversionCanceled = true;

                deleteOutputFile();
                finishService();
            }

            // Any non-null action, including an unrecognised one, returns START_STICKY.
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }
}
