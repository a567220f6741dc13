package com.lordavia.drum.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordavia.drum.R;
import com.lordavia.drum.audio.pcm.util.PcmConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The rules a recording rests on, through TrackMixer's own calls: mix, skip, fade, WAV and MP3. */
@RunWith(RobolectricTestRunner.class)
public class TrackMixerTest {
    /** Any clock will do: the mixer only compares the times it is given. */
    private static final long T = 1_000_000L;
    private static final int KICK = R.raw.dance_kick, SNARE = R.raw.dance_sanre, TOM = R.raw.dance_tom1;

    private static AudioSource hit(int rawId, long atMs, boolean looping) {
        // Times are offsets from T, so a negative atMs starts before the mix does.
        return new AudioSource(rawId, 1, T + atMs, looping, 100);
    }

    /** Mixes the sources from T to T + lengthMs, as a recording stopped at that time does. */
    private static TrackMixer mix(long lengthMs, AudioSource... sources) throws Exception {
        return seek(new TrackMixer(T, Arrays.asList(sources)), lengthMs);
    }

    private static TrackMixer seek(TrackMixer mixer, long lengthMs) throws Exception {
        // A one-element array lets the anonymous listener set the flag.
        final boolean[] mixed = {false};
        mixer.seekTo(T + lengthMs, new TrackMixer.ResultListener() {
            public void onSuccess() { mixed[0] = true; }
            public void onFailure() { fail("mix failed"); }
        });
        await(() -> mixed[0]);
        return mixer;
    }

    private static File save(TrackMixer mixer, String name, boolean fade) throws Exception {
        final String[] saved = {null};
        mixer.saveAudio(path -> saved[0] = path, name, fade);
        await(() -> saved[0] != null);
        // The reported path is the given name, extension included, under the audios directory.
        assertEquals(new File(AudioStorage.getAudiosDir(RuntimeEnvironment.getApplication()), name).getPath(), saved[0]);
        return new File(saved[0]);
    }

    /** Idles the main looper (where the mixer reports) until done, for at most 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // Fails after 10 s rather than hanging when the mixer never reports.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** The samples of a 16-bit stereo 44.1 kHz WAV, after checking its header against its size. */
    public static short[] wavData(File wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int n = b.limit();
        assertEquals("RIFF WAVEfmt data", new String(b.array(), 0, 4, "US-ASCII") + " "
                + new String(b.array(), 8, 8, "US-ASCII") + new String(b.array(), 36, 4, "US-ASCII"));
        // Sizes, then PCM stereo, 44100 Hz, bytes per second, 4-byte frames of 16 bits.
        assertArrayEquals(new int[]{n - 8, n - 44, 16, 1 | 2 << 16, 44100, 44100 * 4, 4 | 16 << 16},
                new int[]{b.getInt(4), b.getInt(40), b.getInt(16), b.getInt(20), b.getInt(24), b.getInt(28), b.getInt(32)});
        return shorts(b.array());
    }

    /** The samples of a kit's raw WAV (44-byte header, 16-bit stereo 44.1 kHz). */
    public static short[] sample(int rawId) throws IOException {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(rawId);
        byte[] bytes = new byte[in.available()];
        // The read has to fill the whole buffer, which also checks that available() gave the full
        // resource length.
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return shorts(bytes);
    }

    private static short[] shorts(byte[] wav) {
        // A fixed 44-byte header is skipped; an odd trailing byte is dropped.
        short[] data = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
        return data;
    }

    /** Where the sample starts in data, found by its first sound after index from. */
    public static int onset(short[] data, int from, short[] sample) {
        // data must hold a non-zero short at or after from, and sample one somewhere, or the scans
        // run off the end.
        int i = from, j = 0;
        while (data[i] == 0) i++;
        while (sample[j] == 0) j++;
        // Where sample index 0 lies: first sound in data at 1000 and in the sample at 40 gives
        // 960.
        return i - j;
    }

    private static double ms(int shortIndex) {
        // Integer halving first gives whole frames: 88200 shorts give 1000.0 ms, 88201 the same.
        return shortIndex / 2 / 44.1;
    }

    @Test
    public void mixSkipsIntoEarlierTracksSumsTracksAndLowersTheGainWhenTheSumClips() throws Exception {
        // A kick hit 100 ms before the start and a snare so early (1 s) that it is over by then;
        // kick and snare together at 300 ms stay within 16 bits; kick and tom1 at 700 ms do not.
        short[] data = wavData(save(mix(1000, hit(KICK, -100, false), hit(SNARE, -1000, false),
                hit(KICK, 300, false), hit(SNARE, 300, false), hit(KICK, 700, false), hit(TOM, 700, false)), "mix.wav", false));
        short[] kick = sample(KICK), snare = sample(SNARE), tom = sample(TOM), expected = new short[data.length];
        // The first 100 ms of the kick are skipped (less a chunk or two, as hits land early).
        int skipped = 0;
        while (!Arrays.equals(Arrays.copyOfRange(kick, skipped, skipped + 512), Arrays.copyOf(data, 512))) skipped += 2;
        // 100 ms is 8820 shorts; the match must fall 5 to 12 ms short of that.
        assertTrue(ms(skipped) > 100 - 12 && ms(skipped) < 100 - 5);
        System.arraycopy(kick, skipped, expected, 0, kick.length - skipped);
        // The next search starts where the skipped kick ends.
        int at = onset(data, kick.length - skipped, kick);
        assertTrue(ms(at) > 300 - 12 && ms(at) < 300 - 5);
        for (int i = 0; i < kick.length; i++) {
            expected[at + i] = (short) (kick[i] + snare[i]);
        }
        at = onset(data, at + kick.length, kick);
        assertTrue(ms(at) > 700 - 12 && ms(at) < 700 - 5);
        boolean clipped = false, lowered = false;
        for (int i = 0; i < kick.length; i++) {
            int sum = kick[i] + tom[i], out = data[at + i];
            // Exact sums until the first one out of 16-bit range.
            if (!clipped && Math.abs(sum) <= Short.MAX_VALUE) {
                assertEquals(sum, out);
            } else if (!clipped) {
                // The first sum out of range is held at the limit, not wrapped around.
                assertEquals(sum > 0 ? Short.MAX_VALUE : Short.MIN_VALUE, out);
                clipped = true;
            } else {
                // Then the gain is below 1 and climbs back: smaller, same sign.
                assertTrue(Math.abs(out) <= Math.abs(sum) && (long) out * sum >= 0);
                // The 1 allows for rounding.
                lowered |= Math.abs(out) < Math.abs(sum) - 1;
            }
        }
        assertTrue(clipped && lowered);
        // Silence everywhere else.
        Arrays.fill(expected, at, at + kick.length, (short) 0);
        Arrays.fill(data, at, at + kick.length, (short) 0);
        assertArrayEquals(expected, data);
    }

    @Test
    public void loopingTrackRepeatsWholeAndASecondSeekRunsTheWriterAgain() throws Exception {
        // The kick's 44100 bytes are not a whole number of 1024-byte chunks.
        TrackMixer mixer = mix(1000, hit(KICK, 0, true));
        short[] data = wavData(save(mixer, "loop.wav", false)), kick = sample(KICK);
        for (int i = 0; i < data.length; i++) {
            // The modulo index checks the loop restarts the whole kick, with no gap or cut at its
            // end.
            assertEquals(kick[i % kick.length], data[i]);
        }
        // Fails through onFailure, or times out, unless a second seek reports success.
        seek(mixer, 2000);
    }

    @Test
    public void fadeRampsTheStartAndTheEndOfTheSavedFile() throws Exception {
        for (int lengthMs : new int[]{2000, 5000}) {
            // A looping kick sounds all through, so the fade shows everywhere.
            TrackMixer mixer = mix(lengthMs, hit(KICK, 0, true));
            short[] plain = wavData(save(mixer, "plain.wav", false));
            short[] faded = wavData(save(mixer, "faded.wav", true));
            int n = plain.length;
            // At least the asked length and under 6 ms over it.
            assertTrue(n == faded.length && ms(n) >= lengthMs && ms(n) < lengthMs + 6);
            // Under 4 s each fade spans a quarter of the file, else 2 s; the gain goes 0.1 → 1 → 0.1.
            int q = lengthMs < 4000 ? n / 4 : 2 * 44100 * 2;
            assertEquals(0.1, gain(plain, faded, 0, 1000), 0.02);
            // 0.55 is halfway between 0.1 and 1.
            assertEquals(0.55, gain(plain, faded, q / 2 - 1000, q / 2 + 1000), 0.02);
            // Between the fades the file is left untouched.
            assertArrayEquals(Arrays.copyOfRange(plain, q, n - q), Arrays.copyOfRange(faded, q, n - q));
            assertEquals(0.5, gain(plain, faded, n - q / 2 - 1000, n - q / 2 + 1000), 0.02);
            assertEquals(0.1, gain(plain, faded, n - 2000, n), 0.005);
        }
    }

    private static double gain(short[] plain, short[] faded, int from, int to) {
        // plain must have sound in the range, or the ratio divides by zero; the looping kick
        // provides it.
        double a = 0, b = 0;
        for (int i = from; i < to; i++) {
            a += Math.abs(plain[i]);
            b += Math.abs(faded[i]);
        }
        return b / a;
    }

    @Test
    public void mp3HoldsMpegFramesForTheWholeRecording() throws Exception {
        TrackMixer mixer = mix(2000, hit(KICK, 0, false), hit(SNARE, 1000, false));
        // Halved to stereo frames, which MP3 frames count in.
        int pcmFrames = wavData(save(mixer, "beat.wav", false)).length / 2;
        byte[] mp3 = Files.readAllBytes(save(mixer, "beat.mp3", false).toPath());
        // Walks the MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) from the first byte to the last.
        int at = 0, frames = 0;
        while (at < mp3.length) {
            // Sync bits, MPEG-1 Layer III, 128 kbit/s and 44.1 kHz; the masks drop the CRC,
            // padding and private bits.
            assertEquals(0xFFFA90, (mp3[at] & 0xFF) << 16 | (mp3[at + 1] & 0xFE) << 8 | mp3[at + 2] & 0xFC);
            // 144 * 128000 / 44100 is 417 bytes in integer division, plus one when the padding bit
            // is set.
            at += 144 * 128000 / 44100 + ((mp3[at + 2] >> 1) & 1);
            frames++;
        }
        // The last frame must end exactly at the file's end, with nothing trailing.
        assertEquals(mp3.length, at);
        // LAME adds its 576-sample delay and pads the last frame.
        assertTrue(frames * 1152 >= pcmFrames + 576 && frames * 1152 <= pcmFrames + 2 * 1152);
    }

    @Test
    public void pcmConverterKeepsTheByteOrderItIsAskedFor() {
        // The second value is negative as a short, so its sign has to survive both byte orders.
        short[] samples = {0x1234, (short) 0xFEDC};
        byte[] little = {0x34, 0x12, (byte) 0xDC, (byte) 0xFE};
        byte[] big = {0x12, 0x34, (byte) 0xFE, (byte) 0xDC};
        assertArrayEquals(little, PcmConverter.toBytes(samples, false));
        assertArrayEquals(big, PcmConverter.toBytes(samples, true));
        assertEquals((short) 0xFEDC, PcmConverter.toShort(little[2], little[3], false));
        assertArrayEquals(new Short[]{0x1234, (short) 0xFEDC}, PcmConverter.toShorts(big, true));
    }
}
