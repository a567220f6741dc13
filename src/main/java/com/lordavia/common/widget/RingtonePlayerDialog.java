/*
 * Shows a dialog that previews one audio file and acts on it: play or pause with a seek bar, set
 * it as the phone ringtone, share it, delete it, or hand playback back to the caller. initViews
 * builds the views and a MediaPlayerController. The player's state and progress callbacks then
 * drive the toggle icon, the seek bar (scaled 0 to 1000) and the elapsed and remaining time
 * labels. Setting the ringtone needs the write-settings right from API 23, so without it the
 * system settings screen opens instead. onPermissionResult, registered with the activity in the
 * constructor, sets the ringtone once that right is granted. onStop detaches and releases the
 * player.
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
 * Implements the activity's permission callback so that permission results reach
 * onPermissionResult while this dialog is shown.
 */
public class RingtonePlayerDialog extends Dialog implements View.OnClickListener, BaseActivity.PermissionCallback{

	private BaseActivity activity;
	private View playLayout;
	private TextView saveSucceedText;
	private TextView fileNameText;
	private TextView audioTimeText;
	private TextView currentTimeText;
	private ImageButton playToggleButton;
	private Button playButton;
	private Button ringtoneButton;
	private Button shareButton;
	private Button deleteButton;
	private SeekBar progressBar;
	/**
	 * A value of 2 hides the save-succeeded text; any other value shows it along with the play
	 * layout.
	 */
	private int mode = 1;
	private Listener listener;
	
	/**
	 * Stays -1 until the first progress tick caches the player's duration; saveAsRingtone writes
	 * this field as is into the DURATION column.
	 */
	private int durationMillis = -1;//in millis
	private AudioPlayer player;
	private String filePath;
	
	/**
	 * 
	 * @param mode 显示模式，2 时隐藏保存成功提示
	 */
	public RingtonePlayerDialog(BaseActivity context, int theme, int mode, String filePath, Listener l) {
		// initViews runs last because it reads filePath and mode, which must already be set.
		super(context, theme);
		this.activity = context;
		this.activity.setPermissionCallback(this);
		this.mode = mode;
		this.filePath = filePath;
		this.listener = l;
		initViews();
	}

	public RingtonePlayerDialog(BaseActivity context, int mode, String filePath, Listener l) {
		// Uses the default_dialog style as the theme.
		this(context, R.style.default_dialog, mode, filePath, l);
		this.activity = context;
		this.activity.setPermissionCallback(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The progress listener is detached before release, so the player keeps no reference back
		// to this dialog's views.
		player.setProgressListener(null);
		player.release();
	}

	private void initViews(){
		setContentView(R.layout.dialog_player_layout);
		playLayout = findViewById(R.id.playLL);
		saveSucceedText = (TextView) findViewById(R.id.tvSaveSucceed);
		fileNameText = (TextView) findViewById(R.id.tvFileName);
		audioTimeText = (TextView) findViewById(R.id.tvAudioTime);
		currentTimeText = (TextView) findViewById(R.id.tvCurrentTime);
		playToggleButton = (ImageButton) findViewById(R.id.ibPlay);
		ringtoneButton = (Button) findViewById(R.id.btnSetPhoneRinging);
		shareButton = (Button) findViewById(R.id.btnShare);
		deleteButton = (Button) findViewById(R.id.btnDelete);
		playButton = (Button) findViewById(R.id.btnPlay);
		progressBar = (SeekBar) findViewById(R.id.sbProgress);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Maps the 0..1000 bar position to milliseconds: with a 200000 ms track and
				// progress 250, 200000 * 250 / 1000 gives 50000. The long cast keeps the product
				// from overflowing int once a track runs past about 2147 seconds.
				int seekPos = (int)(player.getDuration() * (long) seekBar.getProgress() / 1000);
				player.seekTo(seekPos);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// User drags are not applied while moving; the seek happens only on release, and
				// onProgress moves the bar during playback.
				if (!fromUser) return;
			}
		});
		playToggleButton.setOnClickListener(this);
		ringtoneButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		player = new MediaPlayerController();
		player.setListener(new AudioPlayer.OnStateChangedListener(){
			@Override
			public void onStateChanged(PlaybackState state) {
				// Playing shows the pause icon; every other state shows play.
				if (state.getStatus() == PlaybackState.STATUS_PLAYING){
					playToggleButton.setImageResource(android.R.drawable.ic_media_pause);
				} else {
					playToggleButton.setImageResource(android.R.drawable.ic_media_play);
				}
				// Prepared shows the full remaining time before playback starts.
				if (state.getStatus() == PlaybackState.STATUS_PREPARED){
					audioTimeText.setText("-" + TimeFormat.formatDuration(player.getDuration()));
				}
				
				// Completed pins the bar at 1000 and the remaining time at zero, since the last
				// progress tick may stop short of the end.
				if (state.getStatus() == PlaybackState.STATUS_COMPLETED){
					progressBar.setProgress(1000);
					currentTimeText.setText(TimeFormat.formatDuration(durationMillis));
					audioTimeText.setText("-00:00");
				}
			}
		});
		player.setProgressListener(new AudioPlayer.OnProgressListener(){
			@Override
			public void onProgress(int millis) {
				// Caches the duration on the first tick and reuses it for every later tick and for
				// saveAsRingtone.
				if (durationMillis == -1)
					durationMillis = player.getDuration();
				// Example: at 30000 ms of 120000 ms, 30000 / 120000 * 1000 gives 250 on the bar
				// and 90000 ms as the remaining time.
				progressBar.setProgress((int)(millis / (float)(durationMillis) * 1000));
				currentTimeText.setText(TimeFormat.formatDuration(millis));
				audioTimeText.setText("-" + TimeFormat.formatDuration(durationMillis - millis));
			}
		});
		player.setDataSource(filePath);
		// Both branches show the path; only the other mode also shows the save text and forces the
		// play layout visible.
		if (mode == 2){
			saveSucceedText.setVisibility(View.GONE);
			fileNameText.setText(filePath);
		}else{
			saveSucceedText.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.VISIBLE);
			fileNameText.setText(filePath);
		}
	}

	@Override
	public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 30 is consumed, and it returns true even when the permission is denied
		// or is not write-settings; any other code returns false so another handler can take it.
		if (requestCode == 30) {
			if (permissions[0].equals(Manifest.permission.WRITE_SETTINGS)) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
					saveAsRingtone(filePath);
					if(listener != null)
						listener.onRingtoneSet();
					dismiss();
					return true;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ibPlay) {
			// The icon is set right away rather than waiting for the state listener to report the
			// new state.
			if (player.isPlaying()) {
				player.pause();
				playToggleButton.setImageResource(android.R.drawable.ic_media_play);
			}else{
				player.play();
				playToggleButton.setImageResource(android.R.drawable.ic_media_pause);
			}
		}else if (view.getId() == R.id.btnSetPhoneRinging){
			// Below API 23, or when the app may already write settings, the ringtone is set at
			// once. Otherwise the app's write-settings screen opens and nothing is set, so the
			// user must press again after granting.
			if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext()))){
				dismiss();
				saveAsRingtone(filePath);
				if(listener != null)
					listener.onRingtoneSet();
			}else{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + activity.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}else if (view.getId() == R.id.btnPlay){
			dismiss();
			if(listener != null)
				listener.onPlayClicked();
		}else if (view.getId() == R.id.btnShare){
			Intent share = new Intent(Intent.ACTION_SEND); 
			share.setType("audio/*");
			File file = new File(filePath);
			String title = new File(filePath).getName();
			share.putExtra(Intent.EXTRA_SUBJECT, title); 
			share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// From API 24, file URIs handed to other apps are rejected for apps targeting it, so a
			// FileProvider content URI is sent instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),"com.lordavia.realdrumsolo.minions.fileProvider", new File(filePath)));
				getContext().startActivity(Intent.createChooser(share, title));
			}else{
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
				getContext().startActivity(Intent.createChooser(share, file.getName()));
			}
		}else if (view.getId() == R.id.btnDelete){
			// The dialog deletes nothing itself; it closes and passes the path to the listener.
			dismiss();
			if(listener != null)
				listener.onFileDelete(filePath);
		}
	}
	
	/**
	 * 将音频文件登记到媒体库并设为手机铃声
	 * @param filePath  音频文件路径
	 */
	public void saveAsRingtone(String filePath) {
		File file = new File(filePath);
		
		String mime = "";
		String extension = "";
		// Matching is case-sensitive and covers only these three suffixes; any other path returns
		// with no toast and no change.
		if (filePath.endsWith(".m4a")) {
			mime = "audio/mp4a-latm";
			extension = ".m4a";
		}else if (filePath.endsWith(".wav")) {
			mime = "audio/wav";
			extension = ".wav";
		}else if (filePath.endsWith(".mp3")) {
			mime = "audio/mp3";
			extension = ".mp3";
		}else{
			return;
		}
		
		
		// The app name is stored as the artist.
		String artist = "" + getContext().getResources().getText(R.string.app_name_common); 
		// Title is the file name without the extension: "/x/beat.mp3" gives "beat".
		String title = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.lastIndexOf(extension));
		
		ContentValues values = new ContentValues();
		// Records the absolute path, which is also the key used for the delete that follows.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.DURATION, durationMillis);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// Any earlier row for the same path is removed first, so setting the same file again
		// leaves a single entry.
		getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		Uri newUri = getContext().getContentResolver().insert(uri, values);
		// newUri is null if the insert fails; the ringtone is then left as it was and the failure shown.
		if (newUri != null)
			RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getContext(), newUri != null ? R.string.set_phone_ringing_succeed : R.string.save_failed, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Button callbacks; each call site checks for a null listener and skips it.
	 */
	public interface Listener{
		void onRingtoneSet();
		void onFileDelete(String filePath);
		void onPlayClicked();
	}
}
