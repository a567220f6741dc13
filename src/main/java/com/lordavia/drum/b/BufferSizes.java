package com.lordavia.drum.b;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Size (in bytes) of the internal buffer used to store audio data read from the recorder
 */
public class BufferSizes {

    /**
     * Compute recording buffer size (in bytes) based on the sampling rate (in hertz).
     */
    public static int computeBufferSize(int samplingRate, Format format) {
        // getMinBufferSize returns a negative error code for an unsupported rate or encoding; the
        // comparison below then keeps the tenth-of-a-second size.
        int minBufferSize = AudioRecord.getMinBufferSize(samplingRate,
                AudioFormat.CHANNEL_IN_MONO,
                format.getEncoding());

        // a tenth of a second of audio
        int bufferSize = samplingRate * format.getBytesPerSample() / 10;
        // Keep the larger of the two so the size never drops below the recorder's minimum.
        if (minBufferSize > bufferSize) {
            bufferSize = minBufferSize;
        }
        // round the sample count up to a multiple of 160
        int bytesPerSample = format.getBytesPerSample();
        int sampleCnt = bufferSize / bytesPerSample;
        // Example: 44100 Hz, 16-bit gives 8820 bytes, which is 4410 samples. 4410 % 160 = 90, so
        // it rounds up to 4480 samples, which is 8960 bytes.
        int remain = sampleCnt % 160;
        if (remain != 0) {
            sampleCnt = sampleCnt + 160 - remain;
            bufferSize = sampleCnt * bytesPerSample;
        }
        return bufferSize;
    }

    public enum Format {

        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerSample;//占用字节数
        private int encoding;//编码类型

        Format(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }
    }
}
