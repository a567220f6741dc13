package com.lordavia.drum.audio.pcm.util;

/**
 * Converts between 16-bit PCM samples and their bytes, in either byte order.
 */
public class PcmConverter {

    private PcmConverter() {
    }

    /**
     * Joins two bytes, as they lie in memory (first, second), into one sample.
     */
    public static short toShort(byte first, byte second, boolean bigEndian) {
        if (bigEndian) {
            // The high byte keeps its sign. The low byte is masked so its sign bits do not fill
            // the upper bits: 0x12 and 0xF4 big-endian give 0x12F4.
            return (short) ((first << 8) | (second & 0xff));
        }
        return (short) ((second << 8) | (first & 0xff));
    }

    /**
     * Reads whole byte pairs as samples; an odd last byte is ignored.
     */
    public static Short[] toShorts(byte[] bytes, boolean bigEndian) {
        Short[] samples = new Short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = toShort(bytes[i * 2], bytes[i * 2 + 1], bigEndian);
        }
        return samples;
    }

    public static byte[] toBytes(short[] samples, boolean bigEndian) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // The cast keeps the low 8 bits. For example, sample -2 (0xFFFE) gives a high byte of
            // 0xFF and a low byte of 0xFE.
            byte high = (byte) (samples[i] >> 8);
            byte low = (byte) samples[i];
            bytes[i * 2] = bigEndian ? high : low;
            bytes[i * 2 + 1] = bigEndian ? low : high;
        }
        return bytes;
    }
}
