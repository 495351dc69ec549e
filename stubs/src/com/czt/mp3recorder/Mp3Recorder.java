/*
 * STAND-IN for the MP3 recorder library (com.czt.mp3recorder): there is no microphone or encoder
 * here. While "recording" it reports the time that passes, and on stop it writes that much
 * silence as MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) to the output file.
 */
package com.czt.mp3recorder;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This stub records nothing. The volume passed to onRecording is always 0, unlike the library,
 * which reports the level of the sound it records. The elapsed time is polled every 100 ms on the
 * main thread until stop or the maximum duration. onPause, onResume and onReset are never called
 * here.
 */
public class Mp3Recorder {
    public static final int STATE_IDLE = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_RECORDING = 2;
    /** stop(): the recording is kept. */
    public static final int ACTION_STOP_ONLY = 3;

    private static final int FRAME_BYTES = 417;
    private static final double FRAME_MS = 1152 * 1000.0 / 44100;

    public interface Callback {
        void onStart();

        void onPause();

        void onResume();

        void onReset();

        void onRecording(double duration, double volume);

        void onStop(int action);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String outputFile;
    private int maxDurationSeconds;
    private Callback callback;
    private int state = STATE_IDLE;
    private long startedAt;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long duration = System.currentTimeMillis() - startedAt;
            if (callback != null) {
                callback.onRecording(duration, 0);
            }
            if (maxDurationSeconds > 0 && duration >= maxDurationSeconds * 1000L) {
                try {
                    stop(ACTION_STOP_ONLY);
                } catch (IOException ignored) {
                }
                return;
            }
            handler.postDelayed(this, 100);
        }
    };

    public Mp3Recorder setOutputFile(String path) {
        outputFile = path;
        return this;
    }

    public Mp3Recorder setMaxDuration(int seconds) {
        maxDurationSeconds = seconds;
        return this;
    }

    public Mp3Recorder setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public int getState() {
        return state;
    }

    public void start() throws IOException {
        if (outputFile == null) {
            throw new IOException("no output file");
        }
        new FileOutputStream(outputFile).close();
        state = STATE_RECORDING;
        startedAt = System.currentTimeMillis();
        if (callback != null) {
            callback.onStart();
        }
        handler.post(ticker);
    }

    public void stop(int action) throws IOException {
        if (state != STATE_RECORDING) {
            return;
        }
        handler.removeCallbacks(ticker);
        long duration = System.currentTimeMillis() - startedAt;
        int frames = Math.max(1, (int) Math.ceil(duration / FRAME_MS));
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
        state = STATE_STOPPED;
        if (callback != null) {
            callback.onStop(action);
        }
    }
}
