/*
 * A dialog for one saved audio file that plays it with a seek bar and lets the user set it as the
 * phone ringtone, share it or delete it. The constructor builds the views and a
 * MediaPlayerController loaded with the file path. State and progress callbacks keep the play
 * icon, seek bar and time labels in step, and onStop releases the player. The dialog registers
 * itself as the activity's permission callback, so a granted WRITE_SETTINGS result with request
 * code 30 runs the ringtone step again. Deleting only reports the path to the listener; no file is
 * removed here.
 */
package com.lordavia.common.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.file.TimeFormat;
import com.lordavia.drum.R;
import com.lordavia.drum.b.a.PlaybackState;
import com.lordavia.drum.b.b.MediaPlayerController;
import com.lordavia.drum.utils.AudioPlayer;

import java.io.File;

/**
 * 音频详细对话框
 */

public class AudioDetailDialog extends Dialog implements View.OnClickListener,
        BaseActivity.PermissionCallback {
    /**
     * Mode 2 hides the saved message; any other value shows the message and the play row.
     */
    private int mode = 1;
    private View playLayout;
    private BaseActivity activity;
    private TextView savedMessage, fileNameView, durationView, currentTimeView;
    private ImageButton playButton;
    private Button ringtoneButton, shareButton, deleteButton;
    private SeekBar progressBar;
    private AudioPlayer player;

    /**
     * Cached total length in milliseconds. It is -1 until the first progress tick reads it from
     * the player, and it is also written into the ringtone record.
     */
    private int duration = -1;

    private String filePath;
    private AudioActionListener callback;

    public interface AudioActionListener {
        void onRingtoneSet();

        void onDeleted(String path);
    }

    public AudioDetailDialog(BaseActivity activity, int mode, String path, AudioActionListener listener) {
        this(activity, R.style.default_dialog, mode, path, listener);
        this.activity = activity;
        activity.setPermissionCallback(this);
    }

    public AudioDetailDialog(BaseActivity activity, int style, int mode, String path, AudioActionListener listener) {
        super(activity, style);
        this.activity = activity;
        activity.setPermissionCallback(this);
        this.mode = mode;
        filePath = path;
        this.callback = listener;
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the progress listener before releasing the player, so later ticks have no view
        // updates to run.
        player.setProgressListener(null);
        player.release();
    }

    private void initViews() {
        setContentView(R.layout.dialog_audio_detail_layout);
        playLayout = findViewById(R.id.playLL);
        savedMessage = (TextView) findViewById(R.id.tvSaveSucceed);
        fileNameView = (TextView) findViewById(R.id.tvFileName);
        durationView = (TextView) findViewById(R.id.tvAudioTime);
        currentTimeView = (TextView) findViewById(R.id.tvCurrentTime);
        playButton = (ImageButton) findViewById(R.id.ibPlay);
        ringtoneButton = (Button) findViewById(R.id.btnSetPhoneRinging);
        shareButton = (Button) findViewById(R.id.btnShare);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        progressBar = (SeekBar) findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar is used on a 0–1000 scale, so the target time is duration ×
                // progress / 1000. For a 90,000 ms file at progress 250, that is 22,500 ms. The
                // long cast keeps the product from overflowing int.
                int currentPosition = (int) (player.getDuration() * (long) seekBar.getProgress() / 1000L);
                player.seekTo(currentPosition);
            }
        });
        playButton.setOnClickListener(this);
        ringtoneButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        player = new MediaPlayerController();
        player.setListener(new AudioPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(PlaybackState state) {
                // 3: 播放中, 2: 已准备, 5: 播放完成
                if (state.getStatus() == PlaybackState.STATUS_PLAYING) {
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
                if (state.getStatus() == PlaybackState.STATUS_PREPARED) {
                    // Once the file is prepared, the remaining-time label shows the full length
                    // with a minus sign in front.
                    durationView.setText("-" + TimeFormat.formatDuration(player.getDuration()));
                }
                if (state.getStatus() == PlaybackState.STATUS_COMPLETED) {
                    // On completion the bar is set to its end and the labels show the full length
                    // elapsed and zero remaining.
                    progressBar.setProgress(1000);
                    currentTimeView.setText(TimeFormat.formatDuration(duration));
                    durationView.setText("-00:00");
                }
            }
        });
        player.setProgressListener(new AudioPlayer.OnProgressListener() {
            @Override
            public void onProgress(int millis) {
                if (duration == -1)
                    duration = player.getDuration();
                // Each tick maps the position onto the 0–1000 bar. At 30,000 ms of a 120,000 ms
                // file, the ratio is 0.25, giving progress 250, 30,000 ms elapsed and 90,000 ms
                // remaining.
                float percentage = millis / (float) duration;
                progressBar.setProgress((int) (percentage * 1000));
                currentTimeView.setText(TimeFormat.formatDuration(millis));
                durationView.setText("-" + TimeFormat.formatDuration(duration - millis));
            }
        });
        player.setDataSource(filePath);

        // Both modes show the file path as the name. Mode 2 hides the saved message and leaves the
        // play row as the layout sets it.
        if (mode == 2) {
            savedMessage.setVisibility(View.GONE);
            fileNameView.setText(filePath);
        } else {
            savedMessage.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            fileNameView.setText(filePath);
        }
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 30 is claimed. It returns true even when the permission was denied,
        // and it sets the ringtone and closes the dialog only when WRITE_SETTINGS was granted.
        // Other codes return false.
        if (requestCode == 30) {
            if (permissions[0].equals(Manifest.permission.WRITE_SETTINGS)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(filePath);
                    if (callback != null)
                        callback.onRingtoneSet();
                    dismiss();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibPlay) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                player.play();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        } else if (v.getId() == R.id.btnSetPhoneRinging) {
            // From API 23, writing system settings needs the user's approval. Without it, the
            // system settings page for this package opens and the ringtone is not set on this
            // click.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return;
                }
            }
            // The dialog closes before the ringtone is written, and the callback runs afterward.
            dismiss();
            setAsRingtone(filePath);
            if (callback != null)
                callback.onRingtoneSet();
        } else if (v.getId() == R.id.btnShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            File f = new File(filePath);
            String name = new File(filePath).getName();
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 24 the file is shared as a FileProvider content URI under the given
            // authority; older versions pass a plain file URI. Both open a chooser titled with the
            // file name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
                        "com.lordavia.realdrumsolo.minions.fileProvider",
                        new File(filePath)));
                getContext().startActivity(Intent.createChooser(intent, name));
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                getContext().startActivity(Intent.createChooser(intent, f.getName()));
            }
        } else if (v.getId() == R.id.btnDelete) {
            // Deletion is left to the listener, which receives the path after the dialog closes.
            dismiss();
            if (callback != null)
                callback.onDeleted(filePath);
        }
    }

    /**
     * Registers the file in MediaStore as a ringtone and makes it the default ringtone. Only .m4a,
     * .wav and .mp3 paths are handled; any other extension returns with no change and no message.
     */
    public void setAsRingtone(String filePath) {
        File file = new File(filePath);
        String mimeType, ext;

        if (filePath.endsWith(".m4a")) {
            ext = ".m4a";
            mimeType = "audio/mp4a-latm";
        } else if (filePath.endsWith(".wav")) {
            ext = ".wav";
            mimeType = "audio/wav";
        } else if (filePath.endsWith(".mp3")) {
            ext = ".mp3";
            mimeType = "audio/mp3";
        } else {
            return;
        }
        String artist = "" + getContext().getResources().getText(R.string.app_name_common);
        // The title is the file name without the extension. For example, "/sdcard/drum/beat.mp3"
        // gives "beat".
        String title = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.lastIndexOf(ext));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Any existing row for the same path is deleted first, so each call leaves a single row
        // for the file before the insert.
        getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = getContext().getContentResolver().insert(uri, values);

        // A failed insert (null) leaves the ringtone as it was and reports the failure.
        if (newUri != null)
            RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
        Toast.makeText(getContext(), newUri != null ? R.string.set_phone_ringing_succeed : R.string.save_failed, Toast.LENGTH_SHORT).show();
    }
}
