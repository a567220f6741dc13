/*
 * The header is built field by field at fixed offsets in a fresh array. Every number is stored
 * least significant byte first, as RIFF needs, through writeInt and writeShort. The caller appends
 * the PCM bytes after it.
 */
package com.lordavia.drum.audio.wav;

/**
 * Builds the 44-byte RIFF/WAVE header of a 16-bit PCM file.
 */
public class WavHeaderWriter {

    private static final int BITS_PER_SAMPLE = 16;

    private WavHeaderWriter() {
    }

    /**
     * @param dataSize number of PCM data bytes that follow the header
     */
    public static byte[] createHeader(int sampleRate, int channels, int dataSize) {
        // Bytes per frame: 16 bits make 2 bytes per channel, so stereo gives 4, and at 44100 Hz
        // byteRate is 176400.
        int blockAlign = channels * BITS_PER_SAMPLE / 8;
        int byteRate = sampleRate * blockAlign;
        byte[] header = new byte[44];
        writeTag(header, 0, "RIFF");
        // The RIFF size counts all bytes after this field: the 36 remaining header bytes plus the
        // data.
        writeInt(header, 4, 36 + dataSize);
        writeTag(header, 8, "WAVE");
        writeTag(header, 12, "fmt ");
        // Length of the fmt chunk body for plain PCM, covering offsets 20 to 35.
        writeInt(header, 16, 16);
        writeShort(header, 20, 1); // PCM
        writeShort(header, 22, channels);
        writeInt(header, 24, sampleRate);
        writeInt(header, 28, byteRate);
        writeShort(header, 32, blockAlign);
        writeShort(header, 34, BITS_PER_SAMPLE);
        writeTag(header, 36, "data");
        writeInt(header, 40, dataSize);
        return header;
    }

    private static void writeTag(byte[] header, int offset, String tag) {
        for (int i = 0; i < 4; i++) {
            header[offset + i] = (byte) tag.charAt(i);
        }
    }

    /**
     * For example, 0x12345678 is stored as 78 56 34 12.
     */
    private static void writeInt(byte[] header, int offset, int value) {
        header[offset] = (byte) value;
        header[offset + 1] = (byte) (value >> 8);
        header[offset + 2] = (byte) (value >> 16);
        header[offset + 3] = (byte) (value >> 24);
    }

    private static void writeShort(byte[] header, int offset, int value) {
        header[offset] = (byte) value;
        header[offset + 1] = (byte) (value >> 8);
    }
}
