/*
 * Runs MetronomeTask directly on a thread of its own, against a SoundPool holding two loaded
 * samples, and reads what played from the shadow's private playedSounds list. That list is live,
 * so it keeps growing until stop() clears the running flag, interrupts the thread and joins it for
 * up to 3 s. run() keeps the task and thread in fields so tearDown can stop a run that a failed
 * assertion left going. A separate test checks TapTempoTracker's averaging by filling its tap
 * times directly.
 */
package com.lordavia.drum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTaskTest {
    private final SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    /**
     * load returns the sound ids that the task plays and that the asserts compare with.
     */
    private final int accent = pool.load(RuntimeEnvironment.getApplication(), R.raw.drum_cowbell, 1);
    private final int click = pool.load(RuntimeEnvironment.getApplication(), R.raw.drum_closehh, 1);
    private MetronomeTask task;
    private Thread thread;

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void accentOnFirstBeatOfEachMeasure() throws Exception {
        // At 500 bpm a beat is 120 ms; with 3 beats a measure, the accent falls on beats 0, 3 and
        // 6.
        List<Playback> played = run(new MetronomeTask(pool, accent, click).setBpm(500).setBeatsPerMeasure(3), 7);
        // Stopping first keeps the live list from growing while it is checked.
        stop();
        for (int i = 0; i < played.size(); i++) {
            assertEquals("beat " + i, i % 3 == 0 ? accent : click, played.get(i).soundId);
        }
    }

    @Test
    public void bpmMeasureAndVolumeAreClamped() throws Exception {
        // Above 500 bpm: 120 ms a beat. Below 1 beat per measure: 4. Below 0 volume: full.
        long start = System.currentTimeMillis();
        List<Playback> played = run(new MetronomeTask(pool, accent, click)
                .setBpm(100000).setBeatsPerMeasure(0).setVolume(-1), 5);
        // Five sounds span four gaps, so at 120 ms a beat at least 480 ms must pass; 10 ms is
        // allowed for timer slack.
        assertTrue(System.currentTimeMillis() - start >= 4 * 120 - 10);
        stop();
        assertEquals(Arrays.asList(accent, click, click, click, accent), ids(played.subList(0, 5)));
        assertEquals(1f, played.get(0).leftVolume, 0f);

        // Below 30 bpm (0 would divide by zero): 2000 ms a beat, so one beat and the task keeps running.
        // Above 100 volume: full.
        played = run(new MetronomeTask(pool, accent, click).setBpm(0).setVolume(150), 1);
        Thread.sleep(200);
        // With 2000 ms between beats, only the first has sounded after 200 ms, and the thread must
        // still be waiting, not ended.
        assertTrue(thread.isAlive() && task.isRunning());
        stop();
        assertEquals(1, played.size());
        assertEquals(1f, played.get(0).rightVolume, 0f);
    }

    @Test
    public void tapTempoAveragesTheGapsBetweenTaps() {
        TapTempoTracker tracker = new TapTempoTracker();
        tracker.tapTimes.addAll(Arrays.asList(1000L, 1500L, 2000L, 2600L));
        // Gaps 500, 500, 600: average 533 ms (truncated), 60000 / 533 = 112 bpm.
        assertEquals(112, tracker.computeBpm());
        tracker.reset();
        tracker.tapTimes.addAll(Arrays.asList(0L, 500L));
        // One 500 ms gap gives 60000 / 500 = 120 bpm.
        assertEquals(120, tracker.computeBpm());
    }

    /** Starts the task on its own thread and waits (bounded) for at least n sounds. */
    @SuppressWarnings("unchecked")
    private List<Playback> run(MetronomeTask t, int n) throws Exception {
        // Clears earlier plays, so the counts cover only this run.
        shadowOf(pool).clearPlayed();
        task = t;
        thread = new Thread(t, "metronome-test");
        thread.start();
        // The shadow keeps played sounds in a private field; the list returned is the live one the
        // task thread adds to.
        List<Playback> played = (List<Playback>) MetronomeTest.get(shadowOf(pool), "playedSounds");
        long end = System.currentTimeMillis() + 5000;
        while (played.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(played.size() >= n);
        return played;
    }

    private void stop() throws InterruptedException {
        if (task != null) {
            // Clearing the flag ends the loop, and the interrupt wakes the thread from its wait
            // between beats, so join does not sit out a 2 s beat.
            task.setRunning(false);
            thread.interrupt();
            thread.join(3000);
            task = null;
        }
    }

    private static List<Integer> ids(List<Playback> played) {
        Integer[] ids = new Integer[played.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = played.get(i).soundId;
        }
        return Arrays.asList(ids);
    }
}
