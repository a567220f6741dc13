/*
 * Replacement for com.czt.mp3recorder.util.LameUtil, the JNI wrapper of the native LAME encoder
 * (not served as a package). It keeps the static calls the app makes (init, encode, flush) and
 * hands them on to jump3r (de.sciss:jump3r), a Java port of LAME. It drives jump3r's mp3.Lame
 * directly, not its lowlevel.LameEncoder, because that class needs javax.sound, which Android
 * does not have. One encoder at a time, as with the native library.
 */
package com.czt.mp3recorder.util;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class LameUtil {

    private static Lame lame;
    private static LameGlobalFlags flags;

    /**
     * @param outBitrate kbit/s (constant bit rate)
     * @param quality    LAME's algorithm quality, 0 (best) to 9 (fastest)
     */
    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        Lame encoder = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();

        encoder.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(encoder);
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, encoder.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePvt);
        vbrTag.setModules(encoder, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        LameGlobalFlags gfp = encoder.lame_init();
        gfp.num_channels = inChannel;
        gfp.in_samplerate = inSamplerate;
        gfp.out_samplerate = outSamplerate;
        gfp.brate = outBitrate;
        gfp.quality = quality;
        id3Tag.id3tag_init(gfp);
        gfp.write_id3tag_automatic = false;
        // The Xing/Info tag would have to be written back into the first frame once the file is
        // done, which this stream-only API cannot do; without it no empty frame leads the file.
        gfp.bWriteVbrTag = false;
        if (encoder.lame_init_params(gfp) < 0) {
            throw new IllegalArgumentException("LAME rejected the parameters: " + inSamplerate + " Hz, "
                    + inChannel + " channels, " + outBitrate + " kbit/s");
        }
        lame = encoder;
        flags = gfp;
    }

    /**
     * Encodes samples per channel (right is ignored for mono input).
     *
     * @return number of bytes written to mp3buf, or a negative LAME error code
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            // LAME's int interface takes full-range 32-bit samples.
            left[i] = bufferLeft[i] << 16;
            right[i] = (flags.num_channels == 2 ? bufferRight[i] : bufferLeft[i]) << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes the encoder's last frames.
     *
     * @return number of bytes written to mp3buf
     */
    public static synchronized int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }
}
