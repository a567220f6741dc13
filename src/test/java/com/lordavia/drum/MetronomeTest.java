/*
 * Tests the metronome reached from MainActivity's toggle and from the Metronome screen, checking
 * both the UI and the running click. MetronomeHelper holds its controller statically, so it is
 * stopped before and after every test, and the preferences are cleared so default bpm and measure
 * start unset. Each activity opened goes into opened. tearDown stops every screen's controller,
 * destroys each activity, then waits up to 3 s for any thread named "metronome" to end and fails
 * if one remains. Internal state such as the task's bpm and beatsPerMeasure, the accent sound id
 * and the SoundPool is read by reflection through get(). Clicks are observed through the pool
 * shadow's playedSounds list.
 */
package com.lordavia.drum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.lordavia.common.act.SettingActivity;
import com.lordavia.drum.metronome.MetronomeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // The helper's state is static and would otherwise carry a running click over from the
        // previous test.
        MetronomeHelper.stop();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        MetronomeHelper.stop();
        for (ActivityController<?> c : opened) {
            Activity a = (Activity) c.get();
            // Each Metronome screen owns a controller of its own, which destroying the activity
            // alone is not relied on to stop.
            if (a instanceof Metronome) {
                ((Metronome) a).metronomeController.stop();
            }
            c.pause().stop().destroy();
        }
        // No metronome thread outlives a test.
        long end = System.currentTimeMillis() + 3000;
        while (metronomeThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(metronomeThreadAlive());
    }

    @Test
    public void mainToggleStartsAtDefaultBpmStopsAndLongPressOpensMetronome() throws Exception {
        MainActivity main = open(MainActivity.class);
        ImageView toggle = main.findViewById(R.id.metronome);

        toggle.performClick();
        assertTrue(MetronomeHelper.isPlaying());
        assertEquals(R.drawable.metronome_pressed, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // A null object with the class reads the helper's static controller field.
        MetronomeController c = (MetronomeController) get(null, MetronomeHelper.class, "controller");
        // With no default_bpm saved, the toggle starts at 120.
        assertEquals(120, get(get(c, "task"), "bpm"));
        awaitAccent(c);

        toggle.performClick();
        assertFalse(MetronomeHelper.isPlaying());
        assertEquals(R.drawable.metronome, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        // The saved default applies from the next start, 200 here.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("default_bpm", 200).commit();
        toggle.performClick();
        assertEquals(200, get(get(c, "task"), "bpm"));
        // Opening Settings stops the click and resets the toggle image.
        main.findViewById(R.id.setting).performClick();
        assertFalse(MetronomeHelper.isPlaying());
        assertEquals(R.drawable.metronome, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A long press by touch opens the Metronome screen, and the lifted finger starts no click.
        touch(toggle, MotionEvent.ACTION_DOWN);
        // Lets a full second of looper time pass while the finger is down, long enough for the
        // long-press callback to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(toggle, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Metronome.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MetronomeHelper.isPlaying());
    }

    @Test
    public void metronomeScreenShowsDefaultsChangesBpmAndMeasureAndPlays() throws Exception {
        // Saves 90 bpm and 3 beats a measure, which the screen must show and the task must use.
        saveDefaults(90, 3);
        Metronome m = open(Metronome.class);
        assertEquals("90", m.bpmText.getText().toString());
        assertEquals(R.id.measure3, ((RadioGroup) m.findViewById(R.id.bpc)).getCheckedRadioButtonId());

        m.findViewById(R.id.btnPlayStop).performClick();
        assertTrue(m.metronomeController.isRunning());
        Object task = get(m.metronomeController, "task");
        assertEquals(90, get(task, "bpm"));
        assertEquals(3, get(task, "beatsPerMeasure"));
        awaitAccent(m.metronomeController);

        // + and - change the shown bpm and the running click's.
        m.findViewById(R.id.add).performClick();
        m.findViewById(R.id.add).performClick();
        m.findViewById(R.id.reduce).performClick();
        // 90 + 1 + 1 − 1 = 91, both on screen and in the running task.
        assertEquals("91", m.bpmText.getText().toString());
        assertEquals(91, get(task, "bpm"));
        // Changing the measure updates the task's beats a measure and leaves its bpm alone.
        m.findViewById(R.id.measure5).performClick();
        assertEquals(5, get(task, "beatsPerMeasure"));
        assertEquals(91, get(task, "bpm"));

        m.findViewById(R.id.btnPlayStop).performClick();
        assertFalse(m.metronomeController.isRunning());
    }

    @Test
    public void minusWhilePlayingRetimesTheClicksFromTheNextBeat() throws Exception {
        // 300 bpm is 200 ms a beat.
        saveDefaults(300, 4);
        Metronome m = open(Metronome.class);
        m.findViewById(R.id.btnPlayStop).performClick();
        awaitAccent(m.metronomeController);
        // 240 taps of minus take 300 down to 60 while the click keeps running.
        for (int i = 0; i < 240; i++) {
            m.findViewById(R.id.reduce).performClick();
        }
        assertEquals("60", m.bpmText.getText().toString());

        // 60 bpm: after the beat that ends the 200 ms wait, the next click comes a second later.
        List<?> played = played(m.metronomeController);
        int n = played.size();
        // Waits for the beat that ends the wait already under way, then times the gap to the next
        // one.
        awaitPlays(played, n + 1);
        long start = System.nanoTime();
        awaitPlays(played, n + 2);
        long ms = (System.nanoTime() - start) / 1000000;
        // 1000 ms is expected; 900 to 1600 ms allows for thread and sleep timing.
        assertTrue("interval " + ms + " ms", ms >= 900 && ms < 1600);
    }

    @Test
    public void tempoPadSetsBpmFromTapsVibratesAndStopsClick() throws Exception {
        Metronome m = open(Metronome.class);
        m.findViewById(R.id.btnPlayStop).performClick();
        assertTrue(m.metronomeController.isRunning());

        View pad = m.findViewById(R.id.actTempo);
        // The first tap on the tempo pad stops the click and vibrates for 50 ms.
        touch(pad, MotionEvent.ACTION_DOWN);
        assertFalse(m.metronomeController.isRunning());
        assertEquals(50L, shadowOf(m.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        Thread.sleep(300);
        touch(pad, MotionEvent.ACTION_DOWN);
        Thread.sleep(300);
        touch(pad, MotionEvent.ACTION_DOWN);
        int bpm = Integer.parseInt(m.bpmText.getText().toString());
        // Taps at least 300 ms apart: at most 200 bpm.
        assertTrue("bpm " + bpm, bpm <= 200 && bpm >= 100);
    }

    @Test
    public void oneTapKeepsTheShownBpm() {
        Metronome m = open(Metronome.class);
        // One tap gives no gap to average, so the shown 120 stays.
        touch(m.findViewById(R.id.actTempo), MotionEvent.ACTION_DOWN);
        assertEquals("120", m.bpmText.getText().toString());
    }

    @Test
    public void savedMeasureOutside1To6RestoresFour() {
        // A saved measure of 0 lies outside 1 to 6. Restoring the defaults, after picking 2, must
        // select 4.
        saveDefaults(120, 0);
        Metronome m = open(Metronome.class);
        m.findViewById(R.id.measure2).performClick();
        m.clickAssumeDefaultValues(null);
        assertEquals(R.id.measure4, ((RadioGroup) m.findViewById(R.id.bpc)).getCheckedRadioButtonId());
    }

    @Test
    public void backKeyAndToolbarSaveBpmAndMeasureAsDefaults() {
        Metronome m = open(Metronome.class);
        assertEquals("120", m.bpmText.getText().toString());
        m.findViewById(R.id.add).performClick();
        m.findViewById(R.id.measure2).performClick();
        m.findViewById(R.id.btnPlayStop).performClick();
        // The back key stops the click, finishes the screen and saves 121 bpm and 2 beats a
        // measure as defaults, which the next screen shows.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(m.metronomeController.isRunning());
        assertTrue(m.isFinishing());

        Metronome again = open(Metronome.class);
        assertEquals("121", again.bpmText.getText().toString());
        assertEquals(R.id.measure2, ((RadioGroup) again.findViewById(R.id.bpc)).getCheckedRadioButtonId());
        // 121 − 2 = 119, with 6 beats a measure, to be saved this time by the toolbar button.
        again.findViewById(R.id.reduce).performClick();
        again.findViewById(R.id.reduce).performClick();
        again.findViewById(R.id.measure6).performClick();
        again.findViewById(R.id.btnPlayStop).performClick();
        Toolbar toolbar = again.findViewById(R.id.toolbar_more);
        // The toolbar's navigation button is an ImageButton child; clicking it must stop, finish
        // and save like the back key.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(again.metronomeController.isRunning());
        assertTrue(again.isFinishing());
        assertEquals("119", open(Metronome.class).bpmText.getText().toString());
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(again).getInt("default_measure", 0));
    }

    @Test
    public void plusAndMinusStayWithin30To500() {
        // At 500, plus leaves 500 and minus gives 499. At 30, minus leaves 30 and plus gives 31.
        saveDefaults(500, 4);
        Metronome m = open(Metronome.class);
        m.findViewById(R.id.add).performClick();
        assertEquals("500", m.bpmText.getText().toString());
        m.findViewById(R.id.reduce).performClick();
        assertEquals("499", m.bpmText.getText().toString());

        saveDefaults(30, 4);
        m = open(Metronome.class);
        m.findViewById(R.id.reduce).performClick();
        assertEquals("30", m.bpmText.getText().toString());
        m.findViewById(R.id.add).performClick();
        assertEquals("31", m.bpmText.getText().toString());
    }

    private <T extends Activity> T open(Class<T> cls) {
        // Kept in opened so tearDown stops and destroys it.
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        opened.add(c);
        return c.get();
    }

    private static void saveDefaults(int bpm, int measure) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("default_bpm", bpm).putInt("default_measure", measure).commit();
    }

    private static void touch(View view, int action) {
        // A single touch at (1, 1) with the current uptime, recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits (bounded) for the controller's first beat: the accent sound played through its SoundPool. */
    private static void awaitAccent(MetronomeController c) throws Exception {
        List<?> played = played(c);
        awaitPlays(played, 1);
        // The controller's first sound must be its accent.
        assertEquals(get(c, "accentSoundId"), ((org.robolectric.shadows.ShadowSoundPool.Playback) played.get(0)).soundId);
    }

    /** The sounds the controller's SoundPool has played, in order. */
    private static List<?> played(MetronomeController c) throws Exception {
        return (List<?>) get(shadowOf((SoundPool) get(c, "soundPool")), "playedSounds");
    }

    /** Waits (bounded) until at least count sounds have been played. */
    private static void awaitPlays(List<?> played, int count) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (played.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(played.size() >= count);
    }

    private static boolean metronomeThreadAlive() {
        // Scans every live thread for one named "metronome".
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("metronome") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    static Object get(Object o, String name) throws Exception {
        // Looks only in the object's runtime class, so a field declared in a superclass throws
        // NoSuchFieldException.
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class<?> cls, String name) throws Exception {
        // The class is given separately, so a static field can be read with a null object.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
