/*
 * Converts a finished call recording from headerless 16-bit PCM into a playable WAV file.
 * startConversion opens the temporary PCM file and writes a 44-byte header, built by wavHeader
 * from that file's size. It then streams the audio through in 4 KB chunks, while putAscii, putInt
 * and putShort fill the header fields in little-endian order. The result path is published through
 * getRecordedFileName only after the whole file was written, so startConversion must run first and
 * an empty name means failure.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the call recording into the WAV file the recorded-calls screens play. CallRecorder.stop()
 * mixes the played and the sent stream into "record_temp.pcm" (8 kHz, 16-bit, mono,
 * little-endian) in the "Fanytel Record Details" folder; this writes that audio behind a RIFF/WAVE
 * header as "&lt;fileId&gt;.wav" in the same folder.
 */
public class AudioRawToWavConverter {

    private static final String AUDIO_RECORDER_FOLDER = "Fanytel Record Details";
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.pcm";

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    private final String fileId;
    private String recordedFileName = "";

    public AudioRawToWavConverter(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Writes the WAV file. On failure the recorded file name stays empty.
     */
    public void startConversion() {
        File folder = new File(Environment.getExternalStorageDirectory().getPath(), AUDIO_RECORDER_FOLDER);
        File rawFile = new File(folder, AUDIO_RECORDER_TEMP_FILE);
        File wavFile = new File(folder, fileId + ".wav");

        InputStream in = null;
        OutputStream out = null;
        try {
            // The size is taken before copying, so the header's data length is the raw file's byte
            // count. A missing file reports 0 and then fails when opened.
            long dataLength = rawFile.length();
            in = new FileInputStream(rawFile);
            out = new FileOutputStream(wavFile);
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // Set only after every chunk was copied and flushed, so a half-written file never
            // becomes the recorded name.
            recordedFileName = wavFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("AudioRawToWavConverter", "conversion failed: " + e);
            // Removes the partial WAV so a failed conversion leaves no truncated file behind.
            wavFile.delete();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full path of the WAV file, or "" when no conversion succeeded.
     */
    public String getRecordedFileName() {
        return recordedFileName;
    }

    private static byte[] wavHeader(long dataLength) {
        // For 8000 Hz mono 16-bit, byteRate = 8000 * 1 * 16 / 8 = 16000 bytes per second and
        // blockAlign = 1 * 16 / 8 = 2 bytes per sample frame.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // audio. One second of audio (16000 bytes) gives 16036.
        putInt(header, 4, 36 + dataLength);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);             // size of the fmt chunk
        putShort(header, 20, 1);            // PCM
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void putAscii(byte[] b, int pos, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[pos + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian order, lowest byte first: 16000 (0x3E80) is stored as 0x80, 0x3E, 0x00, 0x00,
     * and bits above the 32nd are dropped by the casts.
     */
    private static void putInt(byte[] b, int pos, long v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
        b[pos + 2] = (byte) (v >> 16);
        b[pos + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int pos, int v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
    }
}
