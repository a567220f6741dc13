/*
 * Tests MainActivity's two pad pages, its style choice and the replay of a serialized record, all
 * through the activity as the app builds it. Before each test, the preferences are cleared and the
 * shared PadSoundPlayer is released, so the first start loads the default kit afresh. start()
 * builds the activity, runs its posted work and reports the kit's kick as loaded, because the pool
 * reports nothing by itself. Sounds are counted from ShadowSoundPool playbacks per raw sample, and
 * pad images from the resource each drawable was created from. touch() builds multi-pointer events
 * at pad centres so the block page's multi-touch handling can be driven finger by finger.
 */
package com.lordavia.drum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lordavia.drum.audio.PadSoundPlayer;
import com.lordavia.drum.utils.RecordSerializer;
import com.lordavia.drum.utils.TuneEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The main screen's pads, pages and styles, driven through MainActivity as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPadsTest {

    @Before
    public void firstStart() {
        // A new user: no saved page or style, and no kit loaded yet by an earlier activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // PadSoundPlayer is a singleton that outlives activities; releasing it stops a kit from an
        // earlier test being reused.
        PadSoundPlayer.getInstance().release();
    }

    private static MainActivity start() {
        return start(R.raw.dance_kick);
    }

    /** Starts the app; kickRawId is the kick of the kit the saved style loads. */
    private static MainActivity start(int kickRawId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted during setup before the load is reported.
        ShadowLooper.idleMainLooper();
        // SoundPool reports no loads by itself; the first report makes the kit playable.
        pool().notifyResourceLoaded(kickRawId, true);
        return activity;
    }

    private static ShadowSoundPool pool() {
        // pool() reads getInstance() on every call, so after a style change it returns the new
        // player's pool, not the old one.
        SoundPool soundPool = ReflectionHelpers.getField(PadSoundPlayer.getInstance(), "soundPool");
        return shadowOf(soundPool);
    }

    /**
     * Counts every play of one raw sample in the current pool, whatever sound id it was loaded
     * under.
     */
    private static int plays(int rawId) {
        return pool().getResourcePlaybacks(rawId).size();
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Touches at pad centres as the window sees them (PlayBlockFragment's pads start 50dp down); 0 touches off the pads. */
    private static void touch(MainActivity activity, int action, int... padIds) {
        int n = padIds.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        // Pad positions are relative to their parent, which sits 50dp below the window's top. At
        // density 2, for example, 100 px are added to each y.
        float top = 50 * activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so the same finger keeps the same id across the calls
            // of one gesture.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // A 0 leaves the pointer at (0, 0), outside every pad.
            if (padIds[i] == 0) {
                continue;
            }
            View pad = activity.findViewById(padIds[i]);
            // Centre of the pad in its parent's coordinates: left 0 and right 200 give x 100.
            coords[i].x = (pad.getLeft() + pad.getRight()) / 2f;
            coords[i].y = (pad.getTop() + pad.getBottom()) / 2f + top;
        }
        // Down and event times are 0, with precision 1 and no meta state, buttons, device, edges,
        // source or flags.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static int pointer(int action, int index) {
        // Puts the pointer index into the action's index bits. For example, ACTION_POINTER_DOWN
        // (5) with index 1 gives 5 | 1 << 8 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    private static MainActivity toBlockPage(MainActivity activity) {
        // The play_block button switches to the block page; the looper is drained so the page
        // change completes.
        activity.findViewById(R.id.play_block).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstStartSetsUpTheMainScreen() {
        MainActivity activity = start();
        // hasKit is true once start has reported the kick loaded.
        assertTrue(PadSoundPlayer.getInstance().hasKit());
        for (int id : new int[]{R.id.play_block, R.id.record, R.id.suiji, R.id.changed, R.id.metronome, R.id.setting}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        // The drum-pad page is shown and the block page is added hidden.
        assertTrue(activity.findViewById(R.id.drum1).isShown());
        assertTrue(activity.findViewById(R.id.drum1).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.stn1).isShown());
    }

    @Test
    public void tappingPadsPlaysTheirSamplesOfTheKitAndAnimates() {
        MainActivity activity = start();
        View kick = activity.findViewById(R.id.drum1);
        View snare = activity.findViewById(R.id.drum2);
        View cabasa = activity.findViewById(R.id.drum10);
        // The kick and cabasa pads are tapped by click; the snare is reached by a touch, as
        // described below.
        kick.performClick();
        // A circle pad knows its size only once drawn; it takes presses inside its circle.
        snare.draw(new Canvas(Bitmap.createBitmap(snare.getWidth(), snare.getHeight(), Bitmap.Config.ARGB_8888)));
        // A press at the snare's centre lies inside its circle, so it counts as a hit.
        snare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, snare.getWidth() / 2f, snare.getHeight() / 2f, 0));
        cabasa.performClick();
        // The default style (index 1) is the dance kit.
        assertEquals(1, plays(R.raw.dance_kick));
        assertEquals(1, plays(R.raw.dance_sanre));
        assertEquals(1, plays(R.raw.dance_cabasa));
        assertEquals(0, plays(R.raw.dance_tom1));
        for (View pad : Arrays.asList(kick, snare, cabasa)) {
            // Each pad hit starts the activity's one shared press animation.
            assertSame(activity.pressAnimation, pad.getAnimation());
        }
    }

    @Test
    public void blockPageTakesMultiTouchPresses() {
        MainActivity activity = toBlockPage(start());
        ImageView kick = (ImageView) activity.findViewById(R.id.stn1);
        ImageView tom = (ImageView) activity.findViewById(R.id.stn3);
        assertTrue(kick.isShown());
        touch(activity, MotionEvent.ACTION_DOWN, R.id.stn1);
        // The second finger lands on the tom while the first still holds the kick. Each pad sounds
        // once and shows its pressed image, and the tom's mat shows pressed too.
        touch(activity, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), R.id.stn1, R.id.stn3);
        assertEquals(1, plays(R.raw.dance_kick));
        assertEquals(1, plays(R.raw.dance_tom1));
        assertEquals(R.drawable.bass_drum_down, resId(kick.getDrawable()));
        assertEquals(R.drawable.low_tom_down, resId(tom.getDrawable()));
        assertEquals(R.drawable.mat_pressed, resId(tom.getBackground()));
    }

    @Test
    public void secondFingerOnAHeldPadDoesNotRetriggerAndSlidingSoundsTheNextPad() {
        MainActivity activity = toBlockPage(start());
        ImageView kick = (ImageView) activity.findViewById(R.id.stn1);
        ImageView snare = (ImageView) activity.findViewById(R.id.stn2);
        touch(activity, MotionEvent.ACTION_DOWN, R.id.stn1);
        // Both fingers are on the kick. The second finger's press must not play the kick a second
        // time.
        touch(activity, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), R.id.stn1, R.id.stn1);
        assertEquals(1, plays(R.raw.dance_kick));
        // Lifting the second finger keeps the pad down: the first still holds it.
        touch(activity, pointer(MotionEvent.ACTION_POINTER_UP, 1), R.id.stn1, R.id.stn1);
        assertEquals(R.drawable.bass_drum_down, resId(kick.getDrawable()));
        // Sliding the finger onto the next pad sounds it and lets the first go.
        touch(activity, MotionEvent.ACTION_MOVE, R.id.stn2);
        assertEquals(1, plays(R.raw.dance_sanre));
        assertEquals(R.drawable.snare_tom_down, resId(snare.getDrawable()));
        assertEquals(R.drawable.bass_drum_up, resId(kick.getDrawable()));
        // Once lifted, the pad sounds again on the next press.
        touch(activity, MotionEvent.ACTION_UP, R.id.stn2);
        touch(activity, MotionEvent.ACTION_DOWN, R.id.stn2);
        // The snare plays a second time only after the lift; the kick is still at one play.
        assertEquals(2, plays(R.raw.dance_sanre));
        assertEquals(1, plays(R.raw.dance_kick));
    }

    @Test
    public void fingerSlidingOffItsPadLeavesTheOtherFingersPadDown() {
        MainActivity activity = toBlockPage(start());
        ImageView tom = (ImageView) activity.findViewById(R.id.stn3);
        touch(activity, MotionEvent.ACTION_DOWN, R.id.stn1);
        touch(activity, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), R.id.stn1, R.id.stn3);
        // The first finger slides off the kick onto empty space, twice. The tom, held by the
        // second finger, must stay down and must not sound again.
        touch(activity, MotionEvent.ACTION_MOVE, 0, R.id.stn3);
        touch(activity, MotionEvent.ACTION_MOVE, 0, R.id.stn3);
        assertEquals(R.drawable.low_tom_down, resId(tom.getDrawable()));
        assertEquals(1, plays(R.raw.dance_tom1));
    }

    @Test
    public void fingerOffThePadsLiftingLeavesTheOtherFingersPadInStep() {
        MainActivity activity = toBlockPage(start());
        ImageView kick = (ImageView) activity.findViewById(R.id.stn1);
        // The first finger starts off the pads, and the second presses the kick, which sounds.
        touch(activity, MotionEvent.ACTION_DOWN, 0);
        touch(activity, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, R.id.stn1);
        // Once finger 0 lifts, the remaining finger becomes index 0. The move then reports the
        // kick under it and must not replay it, and its lift must release it.
        touch(activity, pointer(MotionEvent.ACTION_POINTER_UP, 0), 0, R.id.stn1);
        touch(activity, MotionEvent.ACTION_MOVE, R.id.stn1);
        assertEquals(1, plays(R.raw.dance_kick));
        touch(activity, MotionEvent.ACTION_UP, R.id.stn1);
        assertEquals(R.drawable.bass_drum_up, resId(kick.getDrawable()));
    }

    @Test
    public void padPressedBesideAFingerOffThePadsStaysDownWhileHeld() {
        MainActivity activity = toBlockPage(start());
        ImageView tom = (ImageView) activity.findViewById(R.id.stn3);
        touch(activity, MotionEvent.ACTION_DOWN, 0);
        // The tom is pressed beside a finger that is off the pads.
        touch(activity, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, R.id.stn3);
        // A move that keeps both fingers in place must leave the tom down and not sound it again.
        // Its lift then shows it up.
        touch(activity, MotionEvent.ACTION_MOVE, 0, R.id.stn3);
        assertEquals(R.drawable.low_tom_down, resId(tom.getDrawable()));
        assertEquals(1, plays(R.raw.dance_tom1));
        touch(activity, pointer(MotionEvent.ACTION_POINTER_UP, 1), 0, R.id.stn3);
        assertEquals(R.drawable.low_tom_up, resId(tom.getDrawable()));
    }

    @Test
    public void chosenPageIsKeptForTheNextStart() {
        toBlockPage(start());
        // Switching to the block page saves page 2; the 1 here is only getInt's fallback.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("currentPage", 1));
        MainActivity next = start();
        assertTrue(next.findViewById(R.id.stn1).isShown());
        assertFalse(next.findViewById(R.id.drum1).isShown());
        // The block page shown at start sounds its pads too.
        touch(next, MotionEvent.ACTION_DOWN, R.id.stn2);
        assertEquals(1, plays(R.raw.dance_sanre));
    }

    @Test
    public void styleDialogReloadsTheKitAndReskinsThePads() throws InterruptedException {
        MainActivity activity = start();
        View kick = activity.findViewById(R.id.drum1);
        // The default style skins the kick pad with kick2.
        assertEquals(R.drawable.kick2, resId(kick.getBackground()));
        PadSoundPlayer before = PadSoundPlayer.getInstance();
        activity.findViewById(R.id.changed).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the style dialog saves type 4 and switches to the kit whose kick is rock_kick,
        // skinned with kick5.
        shadowOf(dialog).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        // The kit is reloaded on a thread of its own.
        for (int i = 0; i < 3000 && (PadSoundPlayer.getInstance() == before || !PadSoundPlayer.getInstance().isLoaded()); i++) {
            Thread.sleep(10);
        }
        assertNotSame(before, PadSoundPlayer.getInstance());
        assertTrue(PadSoundPlayer.getInstance().isLoaded());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("type", 1));
        assertEquals(R.drawable.kick5, resId(kick.getBackground()));
        // The new pool also reports nothing by itself, so its kick must be reported loaded before
        // a tap can sound.
        pool().notifyResourceLoaded(R.raw.rock_kick, true);
        kick.performClick();
        assertEquals(1, plays(R.raw.rock_kick));
        assertEquals(0, plays(R.raw.dance_kick));
        // The next start keeps the style.
        MainActivity next = start(R.raw.rock_kick);
        assertEquals(R.drawable.kick5, resId(next.findViewById(R.id.drum1).getBackground()));
        next.findViewById(R.id.drum1).performClick();
        assertEquals(1, plays(R.raw.rock_kick));
    }

    @Test
    public void recordSerializedToJsonReplaysTheSamePadsAtTheSameTicks() throws InterruptedException {
        Map<Long, List<TuneEvent>> recorded = new TreeMap<>();
        // Tick 4 holds pads 1 and 5, tick 40 pad 12, and tick 44 no pads, which ends playback.
        // With the dance kit these are the kick, the third tom and the cowbell, as the asserts
        // check.
        recorded.put(4L, new ArrayList<>(Arrays.asList(new TuneEvent(1, null), new TuneEvent(5, null))));
        recorded.put(40L, new ArrayList<>(Collections.singletonList(new TuneEvent(12, null))));
        recorded.put(44L, new ArrayList<TuneEvent>());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        pool().notifyResourceLoaded(R.raw.dance_kick, true);
        View counter = controller.get().findViewById(R.id.countText);
        // Times are taken from before the intent is sent, so they include any start-up delay.
        long started = System.currentTimeMillis();
        controller.newIntent(new Intent().putExtra("player", RecordSerializer.toJson(recorded)));
        long firstAt = -1, lastAt = -1;
        // Ticks are 25 ms apart; the end marker hides the counter again.
        for (int i = 0; i < 3000 && (lastAt < 0 || counter.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            if (firstAt < 0 && plays(R.raw.dance_kick) > 0) {
                firstAt = System.currentTimeMillis() - started;
                // When the kick is first heard, the third tom from the same tick has already
                // played and the cowbell from tick 40 has not.
                assertEquals(1, plays(R.raw.dance_tom3));
                assertEquals(0, plays(R.raw.dance_cowbell));
            }
            if (lastAt < 0 && plays(R.raw.dance_cowbell) > 0) {
                lastAt = System.currentTimeMillis() - started;
            }
        }
        assertTrue("tick 4 first", firstAt >= 0 && firstAt < lastAt);
        // At 25 ms a tick, the bound is 39 × 25 = 975 ms after the intent.
        assertTrue("tick 40 is 39 ticks after the first: " + lastAt, lastAt >= 39 * 25);
        assertEquals(View.GONE, counter.getVisibility());
        assertEquals(1, plays(R.raw.dance_kick));
        assertEquals(1, plays(R.raw.dance_tom3));
        assertEquals(1, plays(R.raw.dance_cowbell));
        // Pads absent from the record never sound.
        assertEquals(0, plays(R.raw.dance_sanre) + plays(R.raw.dance_tom2) + plays(R.raw.dance_clap));
    }
}
