/*
 * Checks MediaPlayerController and AudioTrackPlayer against Robolectric's shadow media player and
 * shadow audio track, collecting each reported status in states and each progress position in
 * ticks. For the media player, time moves only through idle, which advances the paused main
 * looper. Scheduled completion, errors and once-a-second progress ticks therefore land at exact
 * millisecond offsets of the 3500 ms media registered in setUp. The AudioTrackPlayer test instead
 * polls the real thread that writes the audio until it waits for work again, then idles the looper
 * so posted status reports arrive.
 */
package com.lordavia.drum.b.b;

import static android.os.Looper.getMainLooper;
import static com.lordavia.drum.b.a.PlaybackState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The controller's state and progress reports, as the audio dialogs receive them. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {
    /**
     * Nothing is read from disk; the shadow player plays only sources that have media info
     * registered for them.
     */
    private static final String PATH = "/beat.wav";
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> ticks = new ArrayList<>();
    /**
     * 3500 ms long, with no preparation delay, so preparation completes on the first idle.
     */
    private final MediaInfo info = new MediaInfo(3500, 0);
    private MediaPlayerController player;
    /**
     * Volatile because the audio data listener sets it on the writing thread while the test thread
     * polls it.
     */
    private volatile Thread writer;

    @Before
    public void setUp() {
        // The host has to know the file to play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), info);
        player = new MediaPlayerController();
        player.setListener(state -> states.add(state.getStatus()));
        player.setProgressListener(ticks::add);
    }

    private void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int lastTick() {
        return ticks.get(ticks.size() - 1);
    }

    @Test
    public void reportsStatesAndProgressEachSecondUntilCompletion() {
        player.setDataSource(PATH);
        // Runs the posted preparation, which reports PREPARING and then PREPARED.
        idle(0);
        assertEquals(asList(STATUS_PREPARING, STATUS_PREPARED), states);
        assertEquals(3500, player.getDuration());

        player.play();
        idle(1000);
        assertTrue(player.isPlaying());
        assertEquals(1000, lastTick());

        player.pause();
        // While paused the position stays at 1000, so no larger tick appears.
        idle(1000);
        assertFalse(player.isPlaying());
        assertEquals(1000, lastTick());

        player.play();
        // Resumed at 1000, playback ticks at 2000 and 3000 and completes at 3500, before a 4000
        // tick could come, so the last tick is 3000.
        idle(3000);
        assertEquals(asList(STATUS_PREPARING, STATUS_PREPARED, STATUS_PLAYING, STATUS_PAUSEED,
                STATUS_PLAYING, STATUS_COMPLETED), states);
        assertEquals(3000, lastTick());
        // Completion ends the progress loop.
        int count = ticks.size();
        idle(2000);
        assertEquals(count, ticks.size());

        player.release();
        assertFalse(player.isPlaying());
    }

    @Test
    public void reportsSeekPositionAndStopsProgressOnError() {
        // The error fires when playback reaches 3000 ms of the media.
        info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.setDataSource(PATH);
        idle(0);
        player.play();
        idle(500);
        player.seekTo(2000);
        idle(500);
        // The seek to 2000 plus 500 ms more of play gives a position of 2500.
        assertEquals(2500, lastTick());

        // Another 500 ms reaches the 3000 ms offset, so the error is the last status.
        idle(500);
        assertEquals(STATUS_ERROR, (int) states.get(states.size() - 1));
        int count = ticks.size();
        idle(2000);
        assertEquals(count, ticks.size());
    }

    @Test
    public void playKeepsOneProgressLoopReleaseEndsItAndAnOpenFailureIsAnError() throws IOException {
        player.setDataSource(PATH);
        idle(0);
        player.play();
        idle(2000);
        // A tick at PREPARED, one at play, then one a second.
        assertEquals(asList(0, 0, 1000, 2000), ticks);
        player.pause();
        // Release stops the loop, so idling a further second adds no fifth tick.
        player.release();
        idle(1000);
        assertEquals(4, ticks.size());

        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone.wav"), new IOException("gone"));
        states.clear();
        player.setDataSource("/gone.wav");
        // The failing open reports ERROR at once, without any idling.
        assertEquals(asList(STATUS_ERROR), states);
    }

    /** Plays the track player and waits until the pool thread seen writing waits for work again. */
    private void playTrack(AudioTrackPlayer track) throws Exception {
        writer = null;
        track.play();
        long end = System.currentTimeMillis() + 10000;
        // WAITING means the pool thread has finished its writing pass and is parked for more work.
        while (writer == null || writer.getState() != Thread.State.WAITING) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        idle(0);
    }

    @Test
    public void audioTrackPauseIsNoCompletionAndAPlayAfterTheEndStartsOver() throws Exception {
        File pcm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beat.pcm");
        // 200000 zero bytes give the file two blocks, so the first write can pause playback before
        // the second.
        Files.write(pcm.toPath(), new byte[200000]);
        AudioTrackPlayer track = new AudioTrackPlayer(pcm.getPath(), AudioFormat.ENCODING_PCM_16BIT, 2, 44100);
        track.setListener(state -> states.add(state.getStatus()));
        int[] written = {0};
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            // Paused while the first of the file's two blocks plays.
            if (written[0] == 0) track.pause();
            written[0] += data.length;
            writer = Thread.currentThread();
        });
        track.initTrack();
        playTrack(track);
        // A pause while data is still left is reported as a pause, not as a completion.
        assertEquals(STATUS_PAUSEED, (int) states.get(states.size() - 1));
        playTrack(track);
        assertEquals(STATUS_COMPLETED, (int) states.get(states.size() - 1));
        // The second play writes the remaining block, so all 200000 bytes have been written.
        assertEquals(200000, written[0]);
        // A new track, as the player asks after the end: the whole file plays again.
        track.initTrack();
        playTrack(track);
        // The new track plays the file from its start, adding another 200000 bytes for 400000 in
        // all.
        assertEquals(400000, written[0]);
    }
}
