package com.lordavia.drum;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.PermissionDialog;
import com.lordavia.drum.audio.AudioStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

/** Settings > audios: the list of saved recordings and the dialog a row opens. */
@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {
    /**
     * This pattern is used both to parse the times given to save and to build the "Created: " text
     * the rows are expected to show.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting both permissions lets the activity go straight to loading. The permission tests
        // deny READ again before they build the activity.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // The list is read by an AsyncTask; run it at once so a finished load can be checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Files written under this directory are the ones the screen lists.
        dir = AudioStorage.getAudiosDir(app);
    }

    /** A saved recording of 10 s, known to the host's media player. */
    private File save(String name, String modified) throws Exception {
        // The file is filled with zero bytes. Its modification time decides its place in the list,
        // newest first. The media info gives it a length of 10000 ms with no preparation delay, so
        // playback time moves forward as the clock is advanced.
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[44]);
        file.setLastModified(dateFormat.parse(modified).getTime());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file;
    }

    /**
     * Moves the main looper's clock forward and runs every message that falls due, which is how
     * playback progress and the list load are moved forward.
     */
    private static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The index is a position among the laid-out children, so 0 is the newest recording. The
     * latest dialog is cast to AudioDetailDialog, so the click must have opened one.
     */
    private static AudioDetailDialog tapRow(RecyclerView list, int index) {
        list.getChildAt(index).performClick();
        return (AudioDetailDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * idle(0) runs the messages the click posted without moving the clock.
     */
    private static void click(android.app.Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void listsSavedRecordingsNewestFirstWithTheirDates() throws Exception {
        save("first.wav", "2024-03-01 10:00:00");
        save("second.wav", "2024-03-01 10:05:00");
        AudioListActivity activity = Robolectric.setupActivity(AudioListActivity.class);
        // Idling 10 ms lets the loaded list be delivered and the RecyclerView lay out its rows
        // before they are counted.
        idle(10);

        RecyclerView list = activity.findViewById(R.id.audioListView);
        // second.wav was modified five minutes later than first.wav, so it is the first row.
        assertEquals(2, list.getChildCount());
        assertEquals("second.wav", text(list.getChildAt(0), R.id.fileName));
        assertEquals("Created: 2024-03-01 10:05:00", text(list.getChildAt(0), R.id.fileCreateTime));
        assertEquals("first.wav", text(list.getChildAt(1), R.id.fileName));
        assertEquals(View.GONE, activity.findViewById(R.id.audio_null).getVisibility());
    }

    @Test
    public void showsEmptyViewWhenOnlyTempFilesAndFoldersAreThere() throws Exception {
        // The adapter counts neither the .temp file nor the folder, so it has 0 items and the
        // empty view replaces the list.
        save("beat.temp", "2024-03-01 10:00:00");
        new File(dir, "folder").mkdir();
        AudioListActivity activity = Robolectric.setupActivity(AudioListActivity.class);
        idle(10);

        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.audioListView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_null).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audioListView).getVisibility());
    }

    @Test
    public void rowDialogPlaysSeeksSetsRingtoneSharesAndDeletes() throws Exception {
        save("first.wav", "2024-03-01 10:00:00");
        File second = save("second.wav", "2024-03-01 10:05:00");
        MediaStoreHost mediaStore = new MediaStoreHost();
        // Registering under the "media" authority makes the MediaStore inserts from the ringtone
        // button land in mediaStore.rows.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        AudioListActivity activity = Robolectric.setupActivity(AudioListActivity.class);
        idle(10);
        RecyclerView list = activity.findViewById(R.id.audioListView);

        AudioDetailDialog dialog = tapRow(list, 0);
        assertTrue(dialog.isShowing());
        assertEquals(second.getPath(), text(dialog.getWindow().getDecorView(), R.id.tvFileName));
        click(dialog, R.id.ibPlay);
        idle(1000);
        // After play and one second of clock, the current-time text reads 00:01.
        assertEquals("00:01", text(dialog.getWindow().getDecorView(), R.id.tvCurrentTime));
        SeekBar bar = dialog.findViewById(R.id.sbProgress);
        // The seek takes effect only once onStopTrackingTouch is called. With the 10 s length, a
        // progress of 750 followed by one more second is expected to read 00:08.
        bar.setProgress(750);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(1000);
        assertEquals("00:08", text(dialog.getWindow().getDecorView(), R.id.tvCurrentTime));

        // Without the write-settings grant the button asks for it and sets nothing.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // This turns off the write-settings app op for this app, so the ringtone button has to ask
        // for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(dialog, R.id.btnSetPhoneRinging);
        // The button starts the manage-write-settings screen for this package and inserts no media
        // row.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertEquals("package:com.lordavia.drum", ask.getDataString());
        assertTrue(mediaStore.rows.isEmpty());
        // Once the op is allowed, the button closes the dialog and inserts one row. It gets id 1
        // because MediaStoreHost numbers from 1. The row keeps the absolute path, the file name
        // without ".wav" and the ringtone flag, and the default ringtone URI ends in that same id.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        click(dialog, R.id.btnSetPhoneRinging);
        assertFalse(dialog.isShowing());
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(1L);
        assertEquals(second.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("second", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(1L, ContentUris.parseId(ringtone));
        assertEquals("media", ringtone.getAuthority());
        assertEquals("Set as ringtone", ShadowToast.getTextOfLatestToast());

        // The ringtone step closed the dialog, so the row is tapped again to reach the share and
        // delete buttons.
        dialog = tapRow(list, 0);
        click(dialog, R.id.btnShare);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and that intent carries the file as a content URI
        // from the app's file provider, not as a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.lordavia.realdrumsolo.minions.fileProvider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/second.wav"));

        click(dialog, R.id.btnDelete);
        // After the delete, the file is gone and the list reloads with one row, first.wav, once
        // the clock moves.
        idle(10);
        assertFalse(second.exists());
        assertEquals(1, list.getChildCount());
        assertEquals("first.wav", text(list.getChildAt(0), R.id.fileName));
        assertEquals("second.wav deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStoragePermissionShowsPermissionDialog() throws Exception {
        // READ is denied before the activity is built, so the activity asks for it with request
        // code 20 instead of loading.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        save("first.wav", "2024-03-01 10:00:00");
        String[] read = {READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // The user grants it in the app's settings and comes back: the dialog goes, the list loads.
        ActivityController<AudioListActivity> controller = Robolectric.buildActivity(AudioListActivity.class).setup();
        AudioListActivity activity = controller.get();
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The result is delivered by hand with a denial, which brings up the permission dialog.
        activity.onRequestPermissionsResult(20, read, denied);
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.desc_read_phone_state).startsWith("Storage"));
        // OK sends the user to this app's details screen in system settings.
        click(dialog, R.id.butOK);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // After the grant, a pause and resume make the activity check again: the dialog closes and
        // the one saved file is listed.
        controller.pause().resume();
        idle(10);
        assertFalse(dialog.isShowing());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.audioListView)).getChildCount());

        // Cancel closes the screen.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(AudioListActivity.class);
        activity.onRequestPermissionsResult(20, read, denied);
        click(ShadowDialog.getLatestDialog(), R.id.butCancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interruptedPermissionRequestIsTakenAsCancelled() {
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        AudioListActivity activity = Robolectric.setupActivity(AudioListActivity.class);
        // Empty arrays stand for a request that was interrupted. The activity must not finish in
        // that case.
        activity.onRequestPermissionsResult(20, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }

    /** The host's media store: keeps the rows inserted and answers their MIME type. */
    static class MediaStoreHost extends ContentProvider {
        /**
         * A TreeMap keyed by row id, so the test can fetch the first insert with get(1L).
         */
        final Map<Long, ContentValues> rows = new TreeMap<>();
        /**
         * Ids start at 1, so the first inserted row and the ringtone URI both carry id 1.
         */
        private long nextId = 1;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are stored under the current id, the URI is returned with that id
            // appended, and only then is the counter advanced.
            rows.put(nextId, values);
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Only rows whose DATA column equals args[0] are removed, and the return value is the
            // number removed. args must be non-null and hold at least one element.
            int count = rows.size();
            rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
            return count - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // The id is parsed from the URI, so the row must exist. For an id never inserted, get
            // returns null and the call throws.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
