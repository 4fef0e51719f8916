/*
 * Holds the five values a PCM WAV header needs and serializes them in write. The fixed field order
 * puts channels at byte 22, the rate at 24, the bits at 34 and the data length at 40. Nothing
 * changes after construction, so the data length must be known before the header is written.
 */
package com.selrilin.library.core;

import java.io.ByteArrayOutputStream;

/**
 * The 44-byte RIFF/WAVE header of a PCM file, little-endian as the format stores its fields.
 */
public class WaveHeader {

    private static final int HEADER_LENGTH = 44;
    private static final int FMT_CHUNK_LENGTH = 16;

    private final short mFormat;
    private final short mChannels;
    private final int mSampleRate;
    private final short mBitsPerSample;
    private final int mDataLength;

    public WaveHeader(short format, short channels, int sampleRate, short bitsPerSample, int dataLength) {
        mFormat = format;
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
        mDataLength = dataLength;
    }

    /**
     * The RIFF size counts everything after its own field: 36 header bytes plus the data. Block
     * align and byte rate follow from the channels, bits and rate, so 8000 Hz stereo 16-bit gives
     * 4 and 32000.
     */
    public byte[] write() {
        // Integer math: mono 8-bit gives 1 byte per frame.
        short blockAlign = (short) (mChannels * mBitsPerSample / 8);
        // Sized to the 44 bytes that the fields below always add up to.
        ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_LENGTH);
        put(out, "RIFF".getBytes());
        put(out, Utilities.intToBytes(HEADER_LENGTH - 8 + mDataLength));
        put(out, "WAVE".getBytes());
        put(out, "fmt ".getBytes());
        put(out, Utilities.intToBytes(FMT_CHUNK_LENGTH));
        // Format, channels, block align and bits are 2-byte fields; every other field after the
        // ids is 4 bytes.
        put(out, Utilities.toByteArray(mFormat, false));
        put(out, Utilities.toByteArray(mChannels, false));
        put(out, Utilities.intToBytes(mSampleRate));
        put(out, Utilities.intToBytes(mSampleRate * blockAlign));
        put(out, Utilities.toByteArray(blockAlign, false));
        put(out, Utilities.toByteArray(mBitsPerSample, false));
        put(out, "data".getBytes());
        put(out, Utilities.intToBytes(mDataLength));
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
