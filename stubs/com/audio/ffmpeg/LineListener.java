// Replacement for the FFmpeg Android library's listener (not served); see FfmpegRunner.
package com.audio.ffmpeg;

public interface LineListener {

    void onStart();

    void onProgress(String line);

    void onSuccess(String output);

    void onFailure(String output);

    void onFinish();
}
