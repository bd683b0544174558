/*
 * Stand-in for com.czt.mp3recorder.MP3Recorder of the mp3recorder library, written from the app's
 * callers: records the microphone through android.media.AudioRecord into a file. The library's
 * MP3 encoding is not rebuilt: the file holds plain 16-bit mono PCM at 44100 Hz.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3Recorder {

    private static final int SAMPLE_RATE = 44100;
    /** 16-bit mono samples. */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private final File file;
    private Thread thread;
    private volatile boolean recording;

    public MP3Recorder(File file) {
        this.file = file;
    }

    /**
     * Starts recording into the file on a thread of its own.
     *
     * @throws IOException when the microphone or the file cannot be opened
     */
    public void start() throws IOException {
        if (thread != null) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            throw new IOException("No audio input");
        }
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final OutputStream out;
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("Microphone not available");
            }
            out = new FileOutputStream(file);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                out.close();
                throw new IOException("Microphone not recording");
            }
        } catch (IOException e) {
            audioRecord.release();
            throw e;
        }
        final byte[] buffer = new byte[bufferSize];
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startNanos = System.nanoTime();
                long written = 0;
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        written += read;
                        // Keeps to the microphone's rate where reads return at once (as on a host).
                        long aheadMillis = written * 1000 / BYTES_PER_SECOND
                                - (System.nanoTime() - startNanos) / 1000000;
                        if (aheadMillis > 0) {
                            Thread.sleep(aheadMillis);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    audioRecord.stop();
                    audioRecord.release();
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "MP3Recorder");
        thread.start();
    }

    /** Stops recording and waits until the file is written; a second call does nothing. */
    public void stop() {
        if (thread == null) {
            return;
        }
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }
}
