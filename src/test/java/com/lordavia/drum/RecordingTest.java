/*
 * Drives the main activity under Robolectric through a whole recording: the record press, the
 * 3-2-1 countdown dialog, pad clicks, a second record press, the processing dialog and the
 * file-name dialog, and then checks the WAV and the beat JSON left in storage. setUp clears
 * preferences, the pad player, the static recording flags and the three storage directories before
 * it builds a new activity, so each test starts from the same state. Each timing check brackets an
 * event between wall-clock readings taken just before and just after it. The helpers must run in
 * order: startRecording, pad clicks, stopRecording.
 */
package com.lordavia.drum;

import static com.lordavia.drum.audio.TrackMixerTest.await;
import static com.lordavia.drum.audio.TrackMixerTest.onset;
import static com.lordavia.drum.audio.TrackMixerTest.sample;
import static com.lordavia.drum.audio.TrackMixerTest.wavData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.common.widget.FileSaveDialog;
import com.lordavia.common.widget.RingtonePlayerDialog;
import com.lordavia.common.widget.TimeDialog;
import com.lordavia.drum.audio.AudioStorage;
import com.lordavia.drum.audio.PadSoundPlayer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recording a beat through the main screen and saving it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /** Wall-clock bounds of the moment recording started. */
    private long startedBefore, startedAfter;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The pad player is a shared singleton and the flags are static, so they outlive each
        // activity; resetting them means each test's first record click meets the not-recording
        // state.
        PadSoundPlayer.getInstance().release();
        ReflectionHelpers.setStaticField(MainActivity.class, "isRecording", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "isPlaying", false);
        // Emptying the directories lets the test read the only file in the record directory as the
        // new beat, and lets the cancel test assert that all three are empty.
        for (File dir : new File[]{AudioStorage.getAudiosDir(app), AudioStorage.getRecordDir(app), AudioStorage.getRecordTempDir(app)}) {
            for (File f : dir.listFiles()) f.delete();
        }
        // Granted before the activity is built, so saving needs no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result dialog opens the saved file in a MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Builds the activity through create, start and resume, then runs the work those steps
        // posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Lets ms pass both on the wall clock (hit times) and on the main looper (the mixer's clock). */
    private static void pass(long ms) throws InterruptedException {
        // Sleeping first and idling second means work the looper runs during the idle already sees
        // the later wall-clock time.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presses record and goes through the 3-2-1 countdown; returns the numbers shown. */
    private List<String> startRecording() throws Exception {
        activity.findViewById(R.id.record).performClick();
        // The countdown dialog may appear only after posted work runs, so await keeps idling the
        // looper until it shows.
        await(() -> dialog() instanceof TimeDialog && dialog().isShowing());
        List<String> shown = new ArrayList<>();
        // Each pass moves the looper one second and records the number if it changed, so "3", "2",
        // "1" each appear once; the 6-pass cap stops a countdown that never closes. startedBefore
        // is taken before every idle, so when the dialog closes it holds the wall time just before
        // the step that started recording.
        for (int i = 0; i < 6 && dialog().isShowing(); i++) {
            String text = ((TextView) dialog().findViewById(R.id.tv_dialog_message)).getText().toString();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) shown.add(text);
            startedBefore = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        startedAfter = System.currentTimeMillis();
        return shown;
    }

    /** Presses record again and waits through the processing dialog for the file-name dialog. */
    private FileSaveDialog stopRecording() throws Exception {
        activity.findViewById(R.id.record).performClick();
        // The processing dialog must already show on the click itself, before any idling, so no
        // wait is used here.
        assertTrue(dialog() instanceof AdProgressDialog && dialog().isShowing());
        // The mix is reported through the main looper, so await idles it until the file-name
        // dialog replaces the processing dialog.
        await(() -> dialog() instanceof FileSaveDialog);
        return (FileSaveDialog) dialog();
    }

    @Test
    public void recordThreePadsAndSaveAsWav() throws Exception {
        assertEquals(Arrays.asList("3", "2", "1"), startRecording());
        // The kick, clap and cowbell buttons (the round pads take touches instead): id, tune, sample.
        int[][] pads = {{R.id.drum1, 1, R.raw.dance_kick}, {R.id.drum11, 11, R.raw.dance_clap}, {R.id.drum12, 12, R.raw.dance_cowbell}};
        // Each row holds the wall time just before and just after one click, which brackets the
        // time the activity stamps on the hit.
        long[][] hitAt = new long[3][2];
        for (int i = 0; i < 3; i++) {
            // Waits of 300, 450 and 600 ms put the hits about 300, 750 and 1350 ms after the
            // start.
            pass(300 + 150 * i);
            hitAt[i][0] = System.currentTimeMillis();
            activity.findViewById(pads[i][0]).performClick();
            hitAt[i][1] = System.currentTimeMillis();
        }
        pass(350);
        long stopBefore = System.currentTimeMillis();
        FileSaveDialog nameDialog = stopRecording();
        long stopAfter = System.currentTimeMillis();
        String name = ((EditText) nameDialog.findViewById(R.id.filename)).getText().toString();
        // The default name is DrumPad_ followed by a four-digit year and five hyphenated two-digit
        // fields.
        assertTrue(name, name.matches("DrumPad_\\d{4}(-\\d\\d){5}"));
        ((Spinner) nameDialog.findViewById(R.id.ringtone_type)).setSelection(0);
        nameDialog.findViewById(R.id.save).performClick();
        await(() -> dialog() instanceof RingtonePlayerDialog && dialog().isShowing());

        // Each pad's sample at its time (hits land a chunk or two early), silence elsewhere.
        short[] data = wavData(new File(AudioStorage.getAudiosDir(app), name + ".wav"));
        short[] expected = new short[data.length];
        // The record directory was emptied in setUp, so its only file is this recording's beat.
        JSONArray beat = new JSONArray(new String(Files.readAllBytes(AudioStorage.getRecordDir(app).listFiles()[0].toPath()), "UTF-8"));
        int at = 0;
        for (int i = 0; i < 3; i++) {
            short[] s = sample(pads[i][2]);
            // The search starts at the end of the previous sample, so each pad is found after the
            // one before it.
            at = onset(data, at, s);
            // Samples are interleaved stereo shorts, so dividing by 2 gives frames and by 44.1
            // gives ms; for example, index 26460 is 13230 frames, or 300 ms.
            double ms = at / 2 / 44.1;
            // The hit must lie between the earliest and the latest time it could have been
            // stamped, less the early landing: from 13 ms before the earliest bound to 5 ms before
            // the latest.
            assertTrue(i + ": " + ms, ms > hitAt[i][0] - startedAfter - 13 && ms < hitAt[i][1] - startedBefore - 5);
            System.arraycopy(s, 0, expected, at, s.length);
            at += s.length;
            // The beat holds the pad's tune at its 25 ms tick.
            assertEquals("[" + pads[i][1] + "]", beat.getJSONObject(i).getJSONArray("tunes").toString());
            // The beat stores time in 25 ms ticks, so a time of 12 means 300 ms, and it must be
            // within 45 ms of the onset found in the audio.
            assertEquals(ms, beat.getJSONObject(i).getLong("time") * 25, 45);
        }
        // Equality over the whole file proves the samples do not overlap and everything else is
        // silent.
        assertArrayEquals(expected, data);
        double lengthMs = data.length / 2 / 44.1;
        // The file length must fall between the stop click's earliest and latest time measured
        // from the start, with 1 ms of slack below and 7 ms above.
        assertTrue("" + lengthMs, lengthMs > stopBefore - startedAfter - 1 && lengthMs < stopAfter - startedBefore + 7);
        // Then the end mark.
        assertEquals(4, beat.length());
        // The fourth entry is the end mark, with no tunes.
        assertEquals(0, beat.getJSONObject(3).getJSONArray("tunes").length());
    }

    @Test
    public void emptyNameIsRefusedAndCancelLeavesNoFile() throws Exception {
        startRecording();
        pass(100);
        // One kick is recorded, so stopping leads to the name dialog.
        activity.findViewById(R.id.drum1).performClick();
        pass(300);
        FileSaveDialog nameDialog = stopRecording();
        ((EditText) nameDialog.findViewById(R.id.filename)).setText("");
        nameDialog.findViewById(R.id.save).performClick();
        assertTrue(nameDialog.isShowing());
        // The refused save keeps the dialog open and shows the empty-name message.
        assertEquals(app.getString(R.string.file_not_empty), ShadowToast.getTextOfLatestToast());
        nameDialog.findViewById(R.id.cancel).performClick();
        // The cancel takes effect only after the looper runs, so it is idled before the
        // assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(nameDialog.isShowing());
        // Cancelling discards everything: no saved audio, no beat file and no temporary files.
        assertEquals(0, AudioStorage.getAudiosDir(app).list().length);
        assertEquals(0, AudioStorage.getRecordDir(app).list().length);
        assertEquals(0, AudioStorage.getRecordTempDir(app).list().length);
    }
}
