package com.lordavia.drum.audio.decoder.media;

import com.lordavia.drum.audio.pcm.error.PcmConversionException;
import com.lordavia.drum.audio.pcm.util.PcmConverter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Turns a 16-bit PCM WAV sample (as found in res/raw) into raw interleaved PCM of the requested
 * channel count and sample rate, written in the platform's byte order.
 */
public class AudioDecoder {

    private final int channels;
    private final int bytesPerSample;
    private final int sampleRate;

    public AudioDecoder(int channels, int bytesPerSample, int sampleRate) {
        this.channels = channels;
        this.bytesPerSample = bytesPerSample;
        this.sampleRate = sampleRate;
    }

    /**
     * @param fd     descriptor that holds the WAV data; it is read, not closed
     * @param offset where the RIFF data starts in fd
     * @param length length of the RIFF data, or a negative value for "up to the end"
     */
    public void decode(FileDescriptor fd, String outputPath, long offset, long length) throws PcmConversionException {
        // Only 16-bit output is accepted: PcmConverter writes two bytes per sample, so any other
        // bytesPerSample is refused before anything is read.
        if (bytesPerSample != 2 || channels < 1 || sampleRate <= 0) {
            throw new PcmConversionException("Unsupported output format: " + channels + " channels, "
                    + bytesPerSample + " bytes per sample, " + sampleRate + " Hz");
        }
        ByteBuffer wav = read(fd, offset, length);
        // RIFF fields are little-endian and a ByteBuffer starts as big-endian, so this must come
        // before any getInt or getShort.
        wav.order(ByteOrder.LITTLE_ENDIAN);
        // The length check comes before tag reads bytes 0 to 11, so a shorter file throws this
        // exception rather than an IndexOutOfBoundsException.
        if (wav.remaining() < 12 || !"RIFF".equals(tag(wav, 0)) || !"WAVE".equals(tag(wav, 8))) {
            throw new PcmConversionException("Not a RIFF/WAVE file");
        }
        int srcChannels = 0;
        int srcRate = 0;
        int dataStart = -1;
        int dataLength = 0;
        // Chunks start after the 12-byte RIFF header: "RIFF", the size, then "WAVE".
        int pos = 12;
        while (pos + 8 <= wav.limit()) {
            String id = tag(wav, pos);
            // Chunk sizes are unsigned 32-bit values, so they are masked into a long. A size above
            // 2 GB cannot push pos negative.
            long size = wav.getInt(pos + 4) & 0xffffffffL;
            int body = pos + 8;
            if ("fmt ".equals(id)) {
                // A fmt chunk that is cut short ends the scan. No data chunk has been found yet at
                // this point, so the check after the loop always throws.
                if (body + 16 > wav.limit()) {
                    break;
                }
                int format = wav.getShort(body) & 0xffff;
                srcChannels = wav.getShort(body + 2) & 0xffff;
                // srcRate is read as a signed value. A rate of 2^31 or more turns negative and is
                // refused below.
                srcRate = wav.getInt(body + 4);
                int bits = wav.getShort(body + 14) & 0xffff;
                // 1 is PCM; 0xFFFE (extensible) is accepted when it holds 16-bit samples.
                if ((format != 1 && format != 0xFFFE) || bits != 16) {
                    throw new PcmConversionException("Only 16-bit PCM is supported (format " + format + ", " + bits + " bits)");
                }
            } else if ("data".equals(id)) {
                dataStart = body;
                // A data size larger than the bytes that were read is cut to the bytes present, so
                // a truncated file still decodes.
                dataLength = (int) Math.min(size, wav.limit() - body);
                break;
            }
            // Chunks are padded to an even length.
            pos = (int) Math.min((long) body + size + (size & 1), wav.limit());
        }
        // A data chunk that comes before any fmt chunk leaves srcChannels at 0 and is refused
        // here.
        if (srcChannels < 1 || srcRate <= 0 || dataStart < 0) {
            throw new PcmConversionException("No fmt or data chunk found");
        }

        // Only whole frames are used. For example, 10 bytes of stereo data gives 10 / 4 = 2
        // frames, and the last 2 bytes are dropped.
        int frames = dataLength / (srcChannels * 2);
        short[][] source = new short[srcChannels][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < srcChannels; c++) {
                // Frame i of channel c sits at byte (i * srcChannels + c) * 2. In stereo, the
                // right sample of frame 3 is at byte 14.
                source[c][i] = wav.getShort(dataStart + (i * srcChannels + c) * 2);
            }
        }
        // Channels are mixed before resampling, so interpolation runs only on the requested
        // channel count.
        short[] output = resample(mixChannels(source, frames), srcRate);

        File outputFile = new File(outputPath);
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                // No WAV header is written: the file holds bare samples in the device's byte
                // order.
                out.write(PcmConverter.toBytes(output, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // No half-written file is left behind, since the caller caches by file existence.
            outputFile.delete();
            throw new PcmConversionException("Cannot write " + outputPath, e);
        }
    }

    private static ByteBuffer read(FileDescriptor fd, long offset, long length) throws PcmConversionException {
        try {
            // The stream is not closed: the descriptor belongs to the caller. Positional reads
            // leave the descriptor's own offset alone.
            FileChannel channel = new FileInputStream(fd).getChannel();
            if (length < 0) {
                // "Up to the end" means from offset to the file size. An offset past the end gives
                // a negative length, which is refused below.
                length = channel.size() - offset;
            }
            // The whole sample is held in one heap buffer, so its length must fit in an int.
            if (length > Integer.MAX_VALUE || length < 0) {
                throw new PcmConversionException("Bad sample length " + length);
            }
            ByteBuffer buffer = ByteBuffer.allocate((int) length);
            while (buffer.hasRemaining()) {
                // Reaching end of file stops the loop early, and flip then leaves only the bytes
                // actually read.
                if (channel.read(buffer, offset + buffer.position()) < 0) {
                    break;
                }
            }
            buffer.flip();
            return buffer;
        } catch (IOException e) {
            throw new PcmConversionException("Cannot read sample", e);
        }
    }

    private static String tag(ByteBuffer buffer, int pos) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            // Each byte maps to one char, so the four ASCII tag letters compare exactly as
            // written.
            chars[i] = (char) (buffer.get(pos + i) & 0xff);
        }
        return new String(chars);
    }

    /**
     * Returns channels[frame] in the requested channel count: mono is copied to every channel,
     * more channels down to mono are averaged, otherwise channels are taken in order.
     */
    private short[][] mixChannels(short[][] source, int frames) {
        int srcChannels = source.length;
        short[][] result = new short[channels][];
        // Downmix to mono. For example, stereo samples 1000 and -3000 give (1000 + -3000) / 2 =
        // -1000. The division truncates toward zero.
        if (channels == 1 && srcChannels > 1) {
            short[] mono = new short[frames];
            for (int i = 0; i < frames; i++) {
                int sum = 0;
                for (int c = 0; c < srcChannels; c++) {
                    sum += source[c][i];
                }
                mono[i] = (short) (sum / srcChannels);
            }
            result[0] = mono;
            return result;
        }
        for (int c = 0; c < channels; c++) {
            // Channel c takes source channel c, or the last source channel if there are fewer.
            // Mono to stereo copies the channel; four channels to stereo keeps the first two. The
            // result rows are the source arrays themselves, not copies.
            result[c] = source[Math.min(c, srcChannels - 1)];
        }
        return result;
    }

    /**
     * Interleaves the channels, converting the rate by linear interpolation when it differs.
     */
    private short[] resample(short[][] input, int srcRate) {
        int srcFrames = input[0].length;
        // The frame count scales with the rate ratio: 44100 frames at 44100 Hz resampled to 22050
        // Hz gives 22050 frames. The long product avoids int overflow.
        int frames = srcRate == sampleRate ? srcFrames : (int) ((long) srcFrames * sampleRate / srcRate);
        short[] output = new short[frames * channels];
        for (int i = 0; i < frames; i++) {
            // Maps output frame i back to a source position. Going from 22050 to 44100 Hz, frame 3
            // reads position 1.5, which is half of frame 1 and half of frame 2.
            double position = srcRate == sampleRate ? i : (double) i * srcRate / sampleRate;
            int index = (int) position;
            double fraction = position - index;
            // The last frame pairs with itself, so index + 1 never reads past the end.
            int next = Math.min(index + 1, srcFrames - 1);
            for (int c = 0; c < channels; c++) {
                double value = input[c][index] * (1 - fraction) + input[c][next] * fraction;
                // A blend of two shorts stays within their range, so the cast cannot wrap.
                output[i * channels + c] = (short) Math.round(value);
            }
        }
        return output;
    }
}
