/*
 * Runs the drum machine's main screen, where a twelve-pad kit fragment and a play-block fragment
 * share one container and taps on either end in hitDrum or hitStation, which trigger
 * PadSoundPlayer. Recording starts after a countdown. While PadSoundPlayer captures audio, each
 * hit is filed in the static recordedTunes map under its 25 ms tick since the start, and stopping
 * adds an empty end marker before the save dialogs. Playback walks the same map, filled from a
 * recording, a demo asset or an intent extra, on a 25 ms Timer whose thread hands each hit to
 * MainHandler. Style choice, page, metronome, banner ad, wake lock and storage permission are
 * handled alongside.
 */
package com.lordavia.drum;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.act.SettingActivity;
import com.lordavia.common.admanager.AdLoaderManager;
import com.lordavia.common.dialog.ExitDialogFragment;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.common.widget.PermissionDialog;
import com.lordavia.common.widget.RingtonePlayerDialog;
import com.lordavia.common.widget.FileSaveDialog;
import com.lordavia.common.widget.TimeDialog;
import com.lordavia.core.ad.PlayerAdService;
import com.lordavia.core.ad.Player;
import com.lordavia.core.log.Logger;
import com.lordavia.drum.audio.AudioStorage;
import com.lordavia.drum.audio.PadSoundPlayer;
import com.lordavia.drum.audio.TrackMixer;
import com.lordavia.drum.utils.RecordSerializer;
import com.lordavia.drum.utils.TuneEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 鼓机主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, DrumPadFragment.OnPadClickListener, PlayBlockFragment.NoteListener {

    /**
     * All six of these buttons send their clicks to onClick, which switches on the view id rather
     * than on these fields.
     */
    private ImageButton playBlockButton, recordButton, settingButton, changeButton, randomButton, metronomeButton;
    private ImageButton adButton;
    private Context context;
    /**
     * Labels are in the order of the saved "type" index, and that index plus one is the kit number
     * passed to loadKit, so position 0 loads kit 1.
     */
    private String[] styleNames;
    /**
     * Positions here match the asset files picked in the demo dialog's switch.
     */
    private String[] demoNames;
    /**
     * Set only when a storage permission is denied; onResume dismisses it once read access is
     * granted while it is showing.
     */
    private PermissionDialog permissionDialog;
    /**
     * Receives codes from the playback timer, the countdown runnable and the count view's stop;
     * handleMessage gives the meaning of each what value.
     */
    private final MainHandler handler = new MainHandler(this);

    /**
     * Hides the banner container when the remove-ad broadcast arrives; it is registered at the end
     * of onCreate.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppBroadcasts.actionRemoveAd)) {
                adContainer.setVisibility(View.GONE);
            }
        }
    };
    /**
     * dispatchTouchEvent feeds every touch event to these listeners before normal dispatch;
     * callers add and remove themselves through addTouchListener and removeTouchListener.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();
    /**
     * Selected style index, kept in step with the "type" preference; onResume reapplies it as the
     * pad theme.
     */
    int drumType;
    SharedPreferences prefs;
    AlertDialog.Builder typeDialogBuilder;
    private LinearLayout adContainer;
    /**
     * Paused, resumed and destroyed along with the activity's lifecycle, and skipped everywhere
     * when createPlayer returned null.
     */
    private Player adView;
    private PlayBlockFragment playBlockFragment;
    private DrumPadFragment drumPadFragment;
    /**
     * Each is created on first use and reused afterwards, with cancel disabled so it closes only
     * when the code dismisses it.
     */
    private AdProgressDialog recordSaveDialog, changeDialog;
    /**
     * Stored as "currentPage" on each toggle and read back in initFragments, so the page last
     * shown comes back on the next start.
     */
    private int pageMode = 1;// 1 = drum pads shown, 2 = play blocks shown

    PowerManager powerManager = null;
    /**
     * A full wake lock taken in onResume and released in onPause, so the screen stays on while the
     * activity is in front.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Non-null from the start of a playback until togglePlayback stops it; the other stop paths
     * cancel the timer without clearing this field.
     */
    private Timer playTimer = null;

    /**
     * Set in onDestroy so that a permission result arriving later does not show a dialog on a
     * finished activity.
     */
    private boolean destroyed = false;
    /**
     * These are static, so a recording state outlives a recreated activity instance; a playback
     * ends in onDestroy.
     */
    private static Map<Long, List<TuneEvent>> recordedTunes = new HashMap<>();
    /**
     * True from the end of the countdown until the record button is pressed again; while it is
     * set, every hit is also filed in recordedTunes.
     */
    private static boolean isRecording;
    /**
     * While true, the record button ignores clicks, and togglePlayback has hidden the record,
     * random and change buttons.
     */
    private static boolean isPlaying;
    /**
     * Wall-clock start of the recording in ms. Hit times and the end marker are stored as (now -
     * recordStartTime) / 25, so a hit 1010 ms in lands under key 40.
     */
    private static long recordStartTime;
    /**
     * One animation instance is shared by every pad hit in hitDrum; initAnimation builds it.
     */
    AnimationSet pressAnimation = new AnimationSet(true);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        adContainer = (LinearLayout) findViewById(R.id.lvAds);

        // When the app asks for fixed ad sizes, the banner takes its width and height from
        // dimension resources; otherwise it keeps the BANNER type's own size.
        PlayerAdService.PlayerType adSize = PlayerAdService.PlayerType.BANNER;
        if (MyApp.useFixedAdSize()) {
            adSize.setWidth(getResources().getDimensionPixelSize(R.dimen.ad_view_width));
            adSize.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        //获取横幅ID
        String bannerId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        // createPlayer may return null, in which case the container is left as laid out and no ad
        // is added.
        adView = AdLoaderManager.getInstance().createPlayer(this, adSize, bannerId);
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            adView.loadAd();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 1 when nothing was saved; the kit number is one more, so the default loads
        // kit 2.
        drumType = prefs.getInt("type", 1);
        // The kit of the saved style is loaded on every start; views and fragments are set up below
        // either way.
        if (!PadSoundPlayer.getInstance().hasKit()) {
            PadSoundPlayer.getInstance().loadKit(this, drumType + 1);
        } else {
            // The shared PadSoundPlayer may already hold a kit from an earlier start, so it is
            // released first and loadKit starts from empty.
            PadSoundPlayer.getInstance().release();
            PadSoundPlayer.getInstance().loadKit(context, drumType + 1);
        }
        adButton = (ImageButton) findViewById(R.id.playad);
        if (MyApp.isProVersion() || MyApp.isNoAdVersion()) {
            adButton.setVisibility(View.GONE);
        } else {
            adButton.setVisibility(View.GONE);
        }

        // initViews must run before initFragments, which sets the play-block button image when the
        // saved page is 2.
        initViews();
        initAnimation();
        initFragments();
        // Unregistered in onDestroy.
        AppBroadcasts.registerRemoveAdReceiver(receiver);
    }

    private void initViews() {
        playBlockButton = (ImageButton) findViewById(R.id.play_block);
        recordButton = (ImageButton) findViewById(R.id.record);
        countView = (ImageView) findViewById(R.id.countText);
        settingButton = (ImageButton) findViewById(R.id.setting);
        changeButton = (ImageButton) findViewById(R.id.changed);
        randomButton = (ImageButton) findViewById(R.id.suiji);
        metronomeButton = (ImageButton) findViewById(R.id.metronome);

        playBlockButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        countView.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        metronomeButton.setOnClickListener(this);
        // A long press opens the Metronome screen instead of toggling it; returning true consumes
        // the press so the click handler does not also run.
        metronomeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MainActivity.this, Metronome.class);
                startActivity(intent);
                return true;
            }
        });

        // This order fixes which kit each choice loads: position i loads kit i + 1 through
        // changeDrumType.
        styleNames = new String[5];
        styleNames[0] = getString(R.string.jazz);
        styleNames[1] = getString(R.string.dance);
        styleNames[2] = getString(R.string.hiphop);
        styleNames[3] = getString(R.string.percussion);
        styleNames[4] = getString(R.string.rock);

        // Positions 0 to 4 line up with the asset names in the demo dialog.
        demoNames = new String[5];
        demoNames[0] = getString(R.string.country_beats);
        demoNames[1] = getString(R.string.electronic_beats);
        demoNames[2] = getString(R.string.rb_beats);
        demoNames[3] = getString(R.string.punk_beats);
        demoNames[4] = getString(R.string.psy);
    }

    private void initAnimation() {
        // Grows the view to 105% around its center over 100 ms; fill-before keeps the starting
        // scale applied before the animation runs.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        pressAnimation.addAnimation(scaleAnimation);
        pressAnimation.setFillBefore(true);
    }

    /**
     * Both fragments are added to the same container once and are then only shown or hidden, so
     * neither is recreated on a page switch.
     */
    private void initFragments() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        drumPadFragment = new DrumPadFragment();
        playBlockFragment = new PlayBlockFragment();
        pageMode = prefs.getInt("currentPage", 1);
        ft.add(R.id.fragment_content, drumPadFragment);
        ft.add(R.id.fragment_content, playBlockFragment);

        if (pageMode == 2) {
            ft.hide(drumPadFragment);
            // When the app starts on the play-block page, that page is flagged active, just as the
            // page toggle in onClick does.
            playBlockFragment.setNotifyActive(true);
            playBlockButton.setImageResource(R.drawable.drum);
        } else {
            ft.hide(playBlockFragment);
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changed:
                // The choice list opens on the saved style. Picking one shows a progress dialog,
                // which the background kit load in changeDrumType dismisses.
                typeDialogBuilder = new AlertDialog.Builder(this);
                typeDialogBuilder.setSingleChoiceItems(styleNames, prefs.getInt("type", 1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        if (changeDialog == null) {
                            changeDialog = new AdProgressDialog(context);
                            changeDialog.setMessage(context.getString(R.string.saveing));
                            changeDialog.setCanceledOnTouchOutside(false);
                            changeDialog.setCancelable(false);
                            changeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                        }
                        // The dialog is built with one message and then reused, so the message is
                        // set again each time it is shown.
                        changeDialog.setMessage(context.getString(R.string.music_processing));
                        changeDialog.show();
                        changeDrumType(which);
                        // The theme changes right away and does not wait for the kit load on the
                        // other thread.
                        drumPadFragment.applyTheme(which);
                        dialog.dismiss();
                    }
                });
                typeDialogBuilder.show();
                break;
            case R.id.countText:
                // Stops playback from the count view: cancelling the timer ends the ticks, and
                // message 2 clears isPlaying and restores the controls.
                if (playTimer != null) {
                    playTimer.cancel();
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
                break;

            case R.id.metronome:
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // Tempo defaults to 120 BPM when no default_bpm was saved; the button image
                // follows whether the metronome is running.
                int defaultBpm = settings.getInt("default_bpm", 120);
                if (!MetronomeHelper.isPlaying()) {
                    MetronomeHelper.setBpm(defaultBpm);
                    MetronomeHelper.start();
                    metronomeButton.setImageResource(R.drawable.metronome_pressed);
                } else {
                    MetronomeHelper.stop();
                    metronomeButton.setImageResource(R.drawable.metronome);
                }
                break;

            case R.id.play_block:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Going from page 1 to 2 shows the play blocks. Going from 2 to 1 returns to the
                // pads, rereads "type" and reapplies its theme.
                if (pageMode == 1) {
                    ft.show(playBlockFragment);
                    ft.hide(drumPadFragment);
                    playBlockFragment.setNotifyActive(true);
                    playBlockButton.setImageResource(R.drawable.drum);
                    pageMode = 2;
                    ft.commit();
                } else if (pageMode == 2) {
                    ft.hide(playBlockFragment);
                    ft.show(drumPadFragment);
                    playBlockFragment.setNotifyEnabled(false);
                    ft.commit();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    drumType = pref.getInt("type", 1);
                    drumPadFragment.applyTheme(pref.getInt("type", 1));
                    playBlockButton.setImageResource(R.drawable.play_block);
                    pageMode = 1;
                }
                // Written with commit, which is synchronous, so the next onCreate reads the page
                // just chosen.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("currentPage", pageMode);
                editor.commit();
                break;

            case R.id.record:
                // Below Android M the check is skipped and 0 is kept, which equals
                // PERMISSION_GRANTED, so older devices go straight on.
                int hasWriteStoragePermission = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    // Request code 11 is matched in onRequestPermissionsResult; this tap is
                    // dropped and must be repeated once access is granted.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                    return;
                }
                // A recording can neither start nor stop while a playback runs.
                if (isPlaying) {
                    return;
                }
                if (isRecording) {
                    recordButton.setImageResource(R.drawable.record);
                    randomButton.setVisibility(View.VISIBLE);
                    changeButton.setVisibility(View.VISIBLE);
                    isRecording = false;
                    // With nothing recorded, no end marker is added and the save flow is skipped;
                    // the mixer is still stopped and its temporary file discarded, leaving no file.
                    if (recordedTunes.isEmpty()) {
                        PadSoundPlayer.getInstance().stopRecording(new TrackMixer.ResultListener() {
                            @Override
                            public void onSuccess() {
                                PadSoundPlayer.getInstance().discardRecording();
                            }

                            @Override
                            public void onFailure() {
                                PadSoundPlayer.getInstance().discardRecording();
                            }
                        });
                        return;
                    }
                    // Stop time in 25 ms ticks, on the same scale as the hits, so a stop 5000 ms
                    // after the start puts the end marker at key 200 and playback ends on that
                    // tick.
                    long recordTime = (System.currentTimeMillis() - recordStartTime) / 25;
                    // an empty tune list marks the end of the recording
                    recordedTunes.put(recordTime, Arrays.asList(new TuneEvent[0]));
                    showSaveDialog();
                } else {
                    // Reset here because startCountdown counts the shared counter down to zero.
                    countdown = 4;
                    // The random and change buttons stay hidden through the countdown and the
                    // recording; the stop branch above shows them again.
                    recordButton.setImageResource(R.drawable.recording_icon);
                    randomButton.setVisibility(View.GONE);
                    changeButton.setVisibility(View.GONE);
                    startCountdown();
                }
                break;
            case R.id.setting:
                // Opening settings also stops a running metronome and resets its button image.
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                if (MetronomeHelper.isPlaying()) {
                    metronomeButton.setImageResource(R.drawable.metronome);
                    MetronomeHelper.stop();
                }
                break;
            case R.id.suiji:
                AlertDialog.Builder demoDialog = new AlertDialog.Builder(this);
                demoDialog.setItems(demoNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each position loads one bundled asset, in the same order as demoNames.
                        switch (which) {
                            case 0:
                                loadDemo("demo_country.json");
                                break;
                            case 1:
                                loadDemo("demo_electronic.json");
                                break;
                            case 2:
                                loadDemo("demo_rb.json");
                                break;
                            case 3:
                                loadDemo("demo_punk.json");
                                break;
                            case 4:
                                loadDemo("psy_gentleman.json");
                                break;
                            default:
                                break;
                        }
                    }
                });
                demoDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the current tunes with the asset's and hands over to togglePlayback. On a read
     * failure readAsset gives an empty string, and loadRecord then adds nothing because empty text
     * does not parse as a JSON array.
     */
    private void loadDemo(String assetFileName) {
        String jsonStr = readAsset(assetFileName);
        if (jsonStr != null) {
            recordedTunes.clear();
            loadRecord(jsonStr);
            togglePlayback();
        }
    }

    /**
     * Saves the style index, then swaps the kit on a new thread, off the main thread. Kit number
     * is the index plus one, so style 3 loads kit 4. The picker's progress dialog is dismissed
     * only if the load reports success, and a toast names the chosen style.
     */
    public void changeDrumType(final int type) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("type", type);
        drumType = type;
        editor.commit();
        new Thread() {
            @Override
            public void run() {
                PadSoundPlayer.getInstance().release();
                PadSoundPlayer.getInstance().loadKit(context, type + 1);
                if (PadSoundPlayer.getInstance().isLoaded()) {
                    changeDialog.dismiss();
                }
                super.run();
            }
        }.start();
        Toast.makeText(this, getString(R.string.choise) + styleNames[type], Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the asset in a single read whose buffer is sized by available(), then decodes it with
     * the platform default charset. Any IOException is printed and yields an empty string.
     */
    private String readAsset(String fileName) {
        String jsonText = "";
        try {
            InputStream inputStream = getAssets().open(fileName);
            try {
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                jsonText = new String(buffer);
            } finally {
                inputStream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
        return jsonText;
    }

    /**
     * The first step runs on a new thread; the rest are posted to the handler one second apart.
     * With countdown at 4, the steps show 3, 2 and 1 through message 4, and the fourth step
     * reaches 0 and sends message 5, so recording starts about three seconds after the tap.
     */
    public void startCountdown() {
        // counts down once per second, then starts recording
        Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown <= 0) {
                    handler.sendEmptyMessage(5);
                } else {
                    handler.sendEmptyMessage(4);
                    // postDelayed runs this runnable again on the thread that created the handler,
                    // not on the thread started below.
                    handler.postDelayed(this, 1000);
                }
            }
        };
        new Thread(countdownRunnable).start();
    }

    /**
     * Shows a progress dialog that cannot be cancelled while PadSoundPlayer stops the audio
     * capture. Success leads to the file-name dialog and failure to a toast; recordedTunes is kept
     * in both cases.
     */
    private void showSaveDialog() {
        if (recordSaveDialog == null) {
            recordSaveDialog = new AdProgressDialog(this);
            recordSaveDialog.setMessage(getString(R.string.record_saveing));
            recordSaveDialog.setCanceledOnTouchOutside(false);
            recordSaveDialog.setCancelable(false);
            recordSaveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        recordSaveDialog.setMessage(getString(R.string.record_processing));
        recordSaveDialog.show();

        PadSoundPlayer.getInstance().stopRecording(new TrackMixer.ResultListener() {
            @Override
            public void onSuccess() {
                recordSaveDialog.dismiss();
                showSaveNameDialog();
            }

            @Override
            public void onFailure() {
                recordSaveDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Tapping outside or pressing back does not dismiss the name dialog. Saving reuses
     * recordSaveDialog as progress and passes the chosen path and ringtone flag to
     * finishRecording; cancelling discards the captured audio.
     */
    private void showSaveNameDialog() {
        FileSaveDialog saveDialog = new FileSaveDialog(this, getResources());
        saveDialog.setCancelable(false);
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setListener(new FileSaveDialog.FileSaveListener() {
            @Override
            public void onSave(String finalPath, boolean isSaveRingtone) {
                recordSaveDialog.setMessage(getString(R.string.saveing));
                recordSaveDialog.show();
                PadSoundPlayer.getInstance().finishRecording(new TrackMixer.SaveCallback() {
                    @Override
                    public void onSaved(String songPath) {
                        recordSaveDialog.dismiss();
                        // An empty returned path counts as failure, and any other path opens the
                        // result dialog; the tune map is written to a text file either way.
                        if (TextUtils.isEmpty(songPath)) {
                            Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            showRecordOptions(songPath);
                        }
                        try {
                            //保存json文件
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                            // The file name is the common app name, an underscore and the current
                            // time formatted to the second, with a .txt suffix, placed in
                            // AudioStorage's record directory.
                            String textPath = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + format.format(new Date()) + ".txt";
                            String jsonPath = AudioStorage.getRecordDir(MyApp.getAppContext()) + File.separator + textPath;
                            String jsonStr = RecordSerializer.toJson(recordedTunes);
                            FileOutputStream fos = new FileOutputStream(jsonPath);
                            try {
                                // getBytes encodes with the platform default charset, the same one
                                // readAsset decodes with. Write errors are only printed and leave
                                // the saved audio as it is.
                                fos.write(jsonStr.getBytes());
                            } finally {
                                fos.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, finalPath, isSaveRingtone);
            }

            @Override
            public void onCancel() {
                PadSoundPlayer.getInstance().discardRecording();
            }
        });
        saveDialog.show();
    }

    /**
     * Opens the player dialog for the saved file. Deleting shows a toast only when File.delete
     * returns true, and play rebuilds recordedTunes from its own JSON before starting playback.
     */
    private void showRecordOptions(String songPath) {
        RingtonePlayerDialog ringtonePlayerDialog = new RingtonePlayerDialog(this, 1, songPath, new RingtonePlayerDialog.Listener() {
            @Override
            public void onFileDelete(String pathName) {
                File file = new File(pathName);
                if (file.delete()) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.delete_succeed, file.getName()), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPlayClicked() {
                // The map is a round trip through RecordSerializer and loadRecord and is not
                // cleared first, so each entry read back replaces the one under the same time key.
                String jsonStr = RecordSerializer.toJson(recordedTunes);
                loadRecord(jsonStr);
                togglePlayback();
            }

            @Override
            public void onRingtoneSet() {

            }
        });
        ringtonePlayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        ringtonePlayerDialog.show();
    }

    /**
     * Expects a JSON array of objects, each with an integer "time" in 25 ms ticks and a "tunes"
     * array of ints; each object becomes one map entry, with its views left null. A parse error
     * stops the loop but keeps the entries already added.
     */
    private void loadRecord(String jsonStr) {
        try {
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A time that repeats in the array replaces the earlier entry, since put
                // overwrites.
                long time = object.getInt("time");
                JSONArray tunesArray = object.getJSONArray("tunes");
                List<TuneEvent> recordTunes = new ArrayList<>();
                for (int j = 0; j < tunesArray.length(); j++) {
                    // Stored values are one above the file's, and MainHandler subtracts one before
                    // playing, so a file value of 3 plays the view named "drum3" on the pad page.
                    int tune = tunesArray.getInt(j) + 1;
                    recordTunes.add(new TuneEvent(tune, null));
                }
                recordedTunes.put(time, recordTunes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If a playback is running, this stops it by clearing the flag and cancelling the timer.
     * Otherwise it hides the controls, shows the count view and starts a Timer that fires every 25
     * ms from the first tick. The timer thread touches no views; it posts messages for MainHandler
     * to run.
     */
    public void togglePlayback() {
        if (isPlaying) {
            isPlaying = false;
            if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
        } else {
            countView.setVisibility(View.VISIBLE);
            randomButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
            isPlaying = true;
            final AtomicLong playTime = new AtomicLong(0);
            playTimer = new Timer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The counter advances before the lookup, so tick n reads key n: after 40
                    // ticks, about 1000 ms, the hits stored under 40 are played.
                    long actualTime = playTime.incrementAndGet();
                    if (recordedTunes.containsKey(actualTime)) {
                        List<TuneEvent> recordTunes = recordedTunes.get(actualTime);
                        // An empty list is the end marker: the timer is cancelled and message 2
                        // resets the controls, and the loop below then has nothing to send.
                        if (recordTunes.isEmpty()) {
                            playTimer.cancel();
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                        for (TuneEvent record : recordTunes) {
                            int localTune = record.getTune();
                            // Values below 1000 are hits, sent as message 1 with their stored
                            // view. Values of 1000 and above go out as message 3 with 1000
                            // removed, so 1003 becomes 3.
                            if (localTune < 1000) {
                                Message tuneMsg = new Message();
                                tuneMsg.what = 1;
                                tuneMsg.arg1 = record.getTune();
                                tuneMsg.obj = record.getView();
                                handler.sendMessage(tuneMsg);
                            } else {
                                Message msg = new Message();
                                msg.what = 3;
                                msg.arg1 = localTune - 1000;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }
            }, 0, 25);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.getInstance().logScreen("主界面");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (drumPadFragment != null) {
            drumPadFragment.applyTheme(drumType);
        }
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        // A permission dialog that is still showing closes on return only on Android M and above,
        // and only once read storage access is granted.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int havePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (havePermission != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                permissionDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        if (wakeLock != null) {
            // Released here each time it was acquired in onResume, so the screen can turn off once
            // the activity leaves the foreground.
            wakeLock.release();
        }
    }

    /**
     * A playback ends with the instance here, while recordedTunes and isRecording are static and
     * carry over to a new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (adView != null) {
            adView.destroy();
        }
        if (MetronomeHelper.isPlaying()) {
            MetronomeHelper.stop();
        }
        if (playTimer != null) {
            playTimer.cancel();
            isPlaying = false;
        }
        AppBroadcasts.unregisterLocalReceiver(receiver);
    }

    //弹出对话框推出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back, with repeat count 0, opens the exit dialog in place of the
        // default action; repeated events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        ExitDialogFragment fragment = new ExitDialogFragment();
        fragment.show(getFragmentManager(), "BottomExitDialogFragment");
    }

    /**
     * Shared by startCountdown's runnable, which counts it down, and message 4, which shows its
     * current value.
     */
    private static int countdown = 4;
    /**
     * Created on the first countdown tick and created again whenever it is not showing; message 5
     * dismisses it.
     */
    private static TimeDialog countdownDialog;
    private static ImageView countView;

    /**
     * Message codes: 1 plays the hit in arg1, 2 ends a playback and restores the controls, 3 is
     * ignored, 4 shows the countdown value and 5 starts recording. Nothing is done once the weak
     * reference no longer resolves.
     */
    private class MainHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {
                    // Stored values are one above the pad number, as loadRecord shows. On the
                    // play-block page the pad is also shown pressed for 100 ms, using an index one
                    // below the station number.
                    final int tune = msg.arg1 - 1;
                    if (pageMode == 1) {
                        hitDrum(tune);
                    } else {
                        hitStation(tune);
                        playBlockFragment.showPadDown(tune - 1);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playBlockFragment.releasePad(tune - 1);
                            }
                        }, 100);
                    }

                } else if (msg.what == 2) {
                    // Besides ending playback, this restores the record button's image and
                    // clickability, so the same message also serves the stop from the count view.
                    isPlaying = false;
                    countView.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    randomButton.setVisibility(View.VISIBLE);
                    changeButton.setVisibility(View.VISIBLE);
                    recordButton.setImageResource(R.drawable.record);
                    recordButton.setClickable(true);
                    Toast.makeText(activity, R.string.playover, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {
                    // tune values of 1000 and above are not acted on
                } else if (msg.what == 4) {
                    // Updates the dialog in place while it is showing; otherwise a new dialog that
                    // cannot be cancelled is shown with the current value.
                    if (countdownDialog != null) {
                        if (countdownDialog.isShowing()) {
                            countdownDialog.setMessage(String.valueOf(countdown));
                        } else {
                            countdownDialog = new TimeDialog(activity);
                            countdownDialog.setCancelable(false);
                            countdownDialog.setMessage(String.valueOf(countdown));
                            countdownDialog.show();
                        }
                    } else {
                        countdownDialog = new TimeDialog(activity);
                        countdownDialog.setCancelable(false);
                        countdownDialog.setMessage(String.valueOf(countdown));
                        countdownDialog.show();
                    }
                } else if (msg.what == 5) {
                    countdownDialog.dismiss();
                    // The record button was given the recording icon when the countdown began, and
                    // this cast requires that drawable to be an AnimationDrawable.
                    AnimationDrawable animationDrawable = (AnimationDrawable) recordButton.getDrawable();
                    animationDrawable.start();
                    isRecording = true;
                    recordStartTime = System.currentTimeMillis();
                    // Clearing here drops any loaded demo or earlier take, so the hit times count
                    // from this recordStartTime.
                    recordedTunes.clear();
                    PadSoundPlayer.getInstance().startRecording();
                }
            }
        }
    }

    /**
     * Maps the view ids drum1 to drum12 to tunes 1 to 12; any other view gives -1.
     */
    @Override
    public void onPadClick(int padId, View v) {
        int tune;
        switch (v.getId()) {
            case R.id.drum1:
                tune = 1;
                break;
            case R.id.drum2:
                tune = 2;
                break;
            case R.id.drum3:
                tune = 3;
                break;
            case R.id.drum4:
                tune = 4;
                break;
            case R.id.drum5:
                tune = 5;
                break;
            case R.id.drum6:
                tune = 6;
                break;
            case R.id.drum7:
                tune = 7;
                break;
            case R.id.drum8:
                tune = 8;
                break;
            case R.id.drum9:
                tune = 9;
                break;
            case R.id.drum10:
                tune = 10;
                break;
            case R.id.drum11:
                tune = 11;
                break;
            case R.id.drum12:
                tune = 12;
                break;
            default:
                tune = -1;
                break;
        }
        hitDrum(tune);
    }

    @Override
    public void onNoteHit(int note) {
        hitStation(note);
    }

    /**
     * Finds the view named "stn" plus the tune in the play-block fragment and triggers the sound
     * by its id. While recording, the hit is appended to the list at the current 25 ms tick, and
     * the list is created when the tick is new, so hits in one tick share one entry. Returns false
     * in every case.
     */
    private boolean hitStation(int tune) {
        int stationId = getResources().getIdentifier("stn" + tune, "id", getPackageName());
        PadSoundPlayer.getInstance().triggerPad(playBlockFragment.findChild(stationId).getId());
        if (isRecording) {
            long time = (System.currentTimeMillis() - recordStartTime) / 25;
            TuneEvent tuneEvent = new TuneEvent(tune, playBlockFragment.findChild(stationId));
            if (recordedTunes.containsKey(time)) {
                recordedTunes.get(time).add(tuneEvent);
            } else {
                List<TuneEvent> list = new ArrayList<>();
                list.add(tuneEvent);
                recordedTunes.put(time, list);
            }
        }
        return false;
    }

    private boolean hitDrum(int tune) {
        // Resolves "drum" plus the tune to a view id by name; when no view is found, sound,
        // recording and animation are all skipped.
        View pad = findViewById(getResources().getIdentifier("drum" + tune, "id", getPackageName()));
        if (pad != null) {
            PadSoundPlayer.getInstance().triggerPad(pad.getId());
            if (isRecording) {
                long time = (System.currentTimeMillis() - recordStartTime) / 25;
                TuneEvent tuneEvent = new TuneEvent(tune, pad);
                // Ticks group hits as in hitStation: two hits at 1000 and 1010 ms after the start
                // both land in the list under key 40.
                if (recordedTunes.containsKey(time)) {
                    recordedTunes.get(time).add(tuneEvent);
                } else {
                    List<TuneEvent> list = new ArrayList<>();
                    list.add(tuneEvent);
                    recordedTunes.put(time, list);
                }
            }
            pad.startAnimation(pressAnimation);
        }
        return false;
    }

    //监听全局触屏事件
    public interface TouchListener {
        public void onTouch(MotionEvent event);
    }

    /**
     * Each registered non-null listener sees the event first, but listeners cannot consume it,
     * since the normal dispatch result is returned regardless.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (TouchListener listener : touchListeners) {
            if (listener != null) {
                listener.onTouch(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A JSON recording passed as "player" replaces the current tunes and starts playback; a
        // running playback is stopped first.
        String jsonStr = intent.getStringExtra("player");
        if (jsonStr != null) {
            if (isPlaying) {
                togglePlayback();
            }
            recordedTunes.clear();
            loadRecord(jsonStr);
            togglePlayback();
        }
    }

    /**
     * Only the first result is checked against the write permission. When it is denied and no
     * permission dialog is showing, a new one lists a description for each denied write
     * permission, joined by HTML line breaks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 11:
                // An interrupted request delivers empty arrays; like a grant, it shows no dialog.
                if (grantResults.length == 0 || permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        StringBuilder desc = new StringBuilder();
                        for (int i = 0; i < permissions.length; i++) {
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    desc.append(getString(R.string.desc_write_external_storage));
                                }
                                // With a single denied permission this yields only its
                                // description, because the " <br> " separator is added only when
                                // another permission follows.
                                if (i < permissions.length - 1) {
                                    desc.append(" <br> ");
                                }
                            }
                        }
                        permissionDialog = new PermissionDialog(this);
                        permissionDialog.setDescription(Html.fromHtml(desc.toString()));
                        permissionDialog.setListener(new PermissionDialog.PermissionTipListener() {
                            @Override
                            public void onOkClicked() {
                            }

                            @Override
                            public void onCancelClicked() {
                                permissionDialog.dismiss();
                            }
                        });
                        // A result can arrive after onDestroy, and this flag keeps the dialog from
                        // being shown then.
                        if (!destroyed) {
                            permissionDialog.show();
                        }
                    }
                }
                break;
        }

    }
}
