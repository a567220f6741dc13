/*
 * Robolectric tests for how MainActivity plays beats given as JSON and how PlayerListActivity
 * shows and deletes saved beat files. A beat can come from a demo asset, from a "player" intent
 * extra, or from a saved file picked through Settings and the beats list. setUp resets the
 * preferences to style 0, clears MainActivity's static isPlaying flag and empties the record
 * directory, then builds the activity and reports the kick loaded so the pads can sound. Hits are
 * read as ShadowSoundPool playbacks per sample in KIT1, with heard as a per-pad cursor.
 * playUntilOver steps the main looper until the counter hides, and tearDown taps the counter first
 * if a beat is still playing.
 */
package com.lordavia.drum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordavia.common.act.SettingActivity;
import com.lordavia.drum.audio.AudioStorage;
import com.lordavia.drum.audio.PadSoundPlayer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Demo beats on the main screen, and saved beats listed, replayed through Settings and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DemoAndBeatsTest {
    // Kit 1 in pad order; its pool gives sound ids 1..12 to drum1..drum12 and 13..24 to stn1..stn12.
    private static final int[] KIT1 = {R.raw.drum_kick, R.raw.drum_snare, R.raw.drum_tom1, R.raw.drum_tom2,
            R.raw.drum_tom3, R.raw.drum_closehh, R.raw.drum_crash, R.raw.drum_ride, R.raw.drum_openhh,
            R.raw.drum_cabasa, R.raw.drum_clap, R.raw.drum_cowbell};
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The main looper is driven by hand (runOneTask, idle, idleFor), so posted playback ticks run
     * only when a test lets them.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Counts, per KIT1 entry, the playbacks newHits has already returned. JUnit builds a new
     * instance for each test, so the counts start at zero each time.
     */
    private final int[] heard = new int[KIT1.length];
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ShadowSoundPool pool;

    @Before
    public void setUp() {
        // Style 0 makes the activity load the kit whose samples KIT1 lists, so every playback the
        // tests read is one of those resources.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().putInt("type", 0).commit();
        // The flag is static and outlives an activity, so a beat left playing by an earlier test
        // would otherwise carry over into this one.
        ReflectionHelpers.setStaticField(MainActivity.class, "isPlaying", false);
        // Leaves only the files a test writes itself, so row counts and order in the beats list
        // are exact.
        for (File old : AudioStorage.getRecordDir(ctx).listFiles()) {
            old.delete();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // PadSoundPlayer keeps its SoundPool in a private field; its shadow records every play.
        pool = shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(PadSoundPlayer.getInstance(), "soundPool"));
        // The pool reports no loads by itself. One report for the kick is what lets the kit play
        // at all.
        pool.notifyResourceLoaded(R.raw.drum_kick, true);
    }

    @After
    public void tearDown() {
        // The counter is shown only while a beat plays, and tapping it stops playback. This keeps
        // queued ticks from running against a destroyed activity.
        if (view(R.id.countText).getVisibility() == View.VISIBLE) {
            view(R.id.countText).performClick();
        }
        looper.idle();
        controller.pause().stop().destroy();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /**
     * While a beat plays, the counter is visible and the record, style and demo buttons are
     * hidden. When nothing plays, it is the reverse.
     */
    private void assertPlaying(boolean playing) {
        assertEquals(playing, view(R.id.countText).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.record, R.id.changed, R.id.suiji}) {
            assertEquals(!playing, view(id).getVisibility() == View.VISIBLE);
        }
    }

    /** Sound ids of the pads hit since the last call. */
    private List<Integer> newHits() {
        // Walks KIT1 in pad order, so the ids returned by one call are grouped by pad, not by
        // time. Callers keep time order by calling it after every single looper task.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < KIT1.length; i++) {
            List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(KIT1[i]);
            // Advances the pad's cursor past each playback it adds, so the next call returns only
            // newer ones.
            for (; heard[i] < played.size(); heard[i]++) {
                ids.add(played.get(heard[i]).soundId);
            }
        }
        return ids;
    }

    /** Runs the main looper one message at a time (bounded) until the counter hides; returns the hits in order. */
    private List<Integer> playUntilOver() throws InterruptedException {
        List<Integer> hits = new ArrayList<>();
        // The 10 s bound turns a beat that never ends into a failed assertion rather than a hung
        // test.
        long deadline = System.currentTimeMillis() + 10000;
        while (view(R.id.countText).getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            // With nothing queued, it sleeps briefly so real time passes and a tick posted later
            // can arrive.
            if (looper.isIdle()) {
                Thread.sleep(2);
            } else {
                // One task at a time means each tick's hits are collected before the next tick
                // runs.
                looper.runOneTask();
                hits.addAll(newHits());
            }
        }
        return hits;
    }

    private void pickDemo(int which) {
        // The demo button opens a list dialog; which is the index of the item clicked.
        view(R.id.suiji).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void demoPlaysTheAssetOnThePadsAndEnds() throws Exception {
        pickDemo(0);
        assertPlaying(true);
        // Reads the whole asset, because the \A delimiter matches only at the start of input and
        // next() returns everything. The expected pads are every event's tunes, flattened in
        // order.
        JSONArray demo = new JSONArray(new Scanner(ctx.getAssets().open("demo_country.json")).useDelimiter("\\A").next());
        List<Integer> pads = new ArrayList<>();
        for (int i = 0; i < demo.length(); i++) {
            JSONArray tunes = demo.getJSONObject(i).getJSONArray("tunes");
            for (int j = 0; j < tunes.length(); j++) {
                pads.add(tunes.getInt(j));
            }
        }
        assertEquals(pads, playUntilOver());
        assertPlaying(false);
        // A beat that plays to its end announces it with the playover toast.
        assertEquals(main.getString(R.string.playover), ShadowToast.getTextOfLatestToast());
    }

    /** Playback stops at the end marker (tunes after it never play) and when the counter is tapped. */
    @Test
    public void theEndMarkerOrTheCounterStopsPlayback() throws Exception {
        // The event at time 3 has no tunes and acts as the end marker. So pad 2 plays at time 1,
        // playback stops at time 3, and pad 5 at time 6 never sounds.
        String json = "[{\"time\":1,\"tunes\":[2]},{\"time\":3,\"tunes\":[]},{\"time\":6,\"tunes\":[5]}]";
        // newIntent hands the beat to the running activity, as when it is sent while the screen is
        // open.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("player", json));
        assertEquals(Arrays.asList(2), playUntilOver());
        // Waits and drains the looper again, so a late tick for pad 5 would show up as a hit here.
        Thread.sleep(200);
        looper.idle();
        assertEquals(0, newHits().size());

        // The loop only confirms that this demo really plays, with at least three hits within 5 s,
        // before it is stopped by tapping the counter.
        pickDemo(4);
        assertPlaying(true);
        int hits = 0;
        long deadline = System.currentTimeMillis() + 5000;
        while (hits < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            looper.idle();
            hits += newHits().size();
        }
        assertTrue(hits >= 3);
        view(R.id.countText).performClick();
        looper.idle();
        newHits(); // ticks posted before the tap
        assertPlaying(false);
        assertEquals(main.getString(R.string.playover), ShadowToast.getTextOfLatestToast());
        // Checks that nothing more sounds after the tap, even once real time has passed.
        Thread.sleep(300);
        looper.idle();
        assertEquals(0, newHits().size());
    }

    @Test
    public void aBeatSentDuringPlaybackReplacesIt() throws Exception {
        // The first beat's only tune is due at time 400. The second beat arrives before that, so
        // only pad 3 plays and pad 5 is never heard.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("player", "[{\"time\":400,\"tunes\":[5]},{\"time\":800,\"tunes\":[]}]"));
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("player", "[{\"time\":2,\"tunes\":[3]},{\"time\":4,\"tunes\":[]}]"));
        assertEquals(Arrays.asList(3), playUntilOver());
    }

    @Test
    public void anInterruptedPermissionRequestLeavesTheBeatsListOpen() {
        // The beats list reads external storage; denying it makes the screen ask for permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PlayerListActivity list = Robolectric.setupActivity(PlayerListActivity.class);
        // Empty permission and result arrays are what the system delivers when a permission
        // request is interrupted. The screen must stay open rather than treat this as a refusal.
        list.onRequestPermissionsResult(20, new String[0], new int[0]);
        assertFalse(list.isFinishing());
    }

    /**
     * The chosen modification time lets tests control the order in which the list sorts files.
     */
    private File writeBeat(String name, String json, long modified) throws Exception {
        File file = new File(AudioStorage.getRecordDir(ctx), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes());
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /** Opens the beats list and waits (bounded) for its background load to show the rows. */
    private RecyclerView openList(Intent intent, int rows) throws InterruptedException {
        // Granting storage access lets the list read the record directory without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView list = Robolectric.buildActivity(PlayerListActivity.class, intent).setup().get()
                .findViewById(R.id.playerListView);
        long deadline = System.currentTimeMillis() + 5000;
        // The list loads on a background thread, so this polls in real time and lets the looper
        // run 10 ms of its own time each round, until the rows arrive or 5 s pass.
        while (list.getChildCount() < rows && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            looper.idleFor(Duration.ofMillis(10));
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private String rowName(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.fileName)).getText().toString();
    }

    /**
     * A row tap opens a dialog whose list items act on that file. In the tests below, item 0 sends
     * the beat back for playback and item 1 deletes it.
     */
    private void rowMenu(RecyclerView list, int position, int item) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        looper.idle();
    }

    @Test
    public void aSavedBeatIsListedReplayedThroughSettingsAndDeleted() throws Exception {
        File beat = writeBeat("drum_1.txt", "[{\"time\":1,\"tunes\":[3]},{\"time\":2,\"tunes\":[4]},{\"time\":4,\"tunes\":[]}]",
                System.currentTimeMillis());
        // The tv_player entry starts the beats list for a result; its request intent is reused
        // below to open the list.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_player).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();

        RecyclerView list = openList(request.intent, 1);
        assertEquals("drum_1.txt", rowName(list, 0));
        rowMenu(list, 0, 0);
        // Choosing play finishes the list and leaves its result code and intent on the shadow.
        PlayerListActivity listScreen = (PlayerListActivity) list.getContext();
        assertTrue(listScreen.isFinishing());
        // Robolectric does not deliver results by itself. This passes the list's result to
        // Settings, which then finishes and starts MainActivity.
        shadowOf(settings).receiveResult(request.intent, shadowOf(listScreen).getResultCode(), shadowOf(listScreen).getResultIntent());
        assertTrue(settings.isFinishing());
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The intent Settings sent reaches the running main screen, which plays pads 3 and 4
        // before the end marker at time 4.
        controller.newIntent(back);
        assertEquals(Arrays.asList(3, 4), playUntilOver());

        // The same request intent opens a fresh list, this time for the delete path.
        list = openList(request.intent, 1);
        rowMenu(list, 0, 1);
        assertFalse(beat.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        // Once the last beat is deleted, the empty-list view beside the RecyclerView is shown.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.player_null).getVisibility());
    }

    @Test
    public void theBeatsListSkipsFoldersAndShowsNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // The files are written out of order, 60 s, 0 s and 30 s before now, so a list sorted by
        // name or by write order would fail.
        writeBeat("old.txt", "[]", now - 60000);
        writeBeat("new.txt", "[]", now);
        writeBeat("middle.txt", "[]", now - 30000);
        // A folder in the record directory must not become a row, so three rows are expected, not
        // four.
        assertTrue(new File(AudioStorage.getRecordDir(ctx), "folder").mkdir());
        RecyclerView list = openList(new Intent(), 3);
        assertEquals("new.txt", rowName(list, 0));
        assertEquals("middle.txt", rowName(list, 1));
        assertEquals("old.txt", rowName(list, 2));
    }
}
