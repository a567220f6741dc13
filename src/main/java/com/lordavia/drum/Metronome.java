/*
 * Runs the metronome screen's setup and event flow. onCreate builds the toolbar and views,
 * restores the saved bpm and measure from default shared preferences, and hooks the play button to
 * togglePlayback. The + and - buttons and the measure radio group change bpmText or measure, then
 * push both to metronomeController and call refresh. Taps on the tempo view feed tapTracker: a
 * two-second daemon Timer clears the taps after the last one, and once two taps exist the computed
 * bpm replaces the shown value. Leaving by the toolbar arrow or the back key stops the ticker and
 * writes default_bpm and default_measure back.
 */
package com.lordavia.drum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lordavia.common.act.BaseActivity;
import com.lordavia.drum.metronome.MetronomeController;
import com.lordavia.drum.metronome.listener.TempoListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Metronome screen: shows the bpm and beats-per-measure, drives the ticker through
 * metronomeController, and lets the user tap a tempo. The text in bpmText is the only record of
 * the current bpm.
 */
public class Metronome extends BaseActivity implements TempoListener {
    /**
     * Last tap tempo, clamped to 30..500 once there are at least two taps. It stays 0 until then,
     * and the display keeps its bpm.
     */
    int tapBpm = 0;
    /**
     * Tracks the play button's icon state. The play button flips it and a tempo tap clears it,
     * while togglePlayback decides from metronomeController.isRunning instead.
     */
    boolean playing;
    /**
     * Replaced on every tap. The previous timer is cancelled first, so only the latest tap's
     * two-second reset stays pending.
     */
    Timer resetTimer;
    private Context context;
    private Toolbar toolbar;

    private ImageButton addButton;
    private ImageButton reduceButton;
    TextView bpmText;

    private RadioGroup measureGroup;

    private ImageView playButton;
    /**
     * Beats per measure, 1 to 6, assigned only by the radio group listener. It starts at 4.
     */
    private int measure = 4;
    /**
     * Radio id of the last recognised measure button, which the listener checks again after each
     * change.
     */
    private int measureId;

    TapTempoTracker tapTracker;
    MetronomeController metronomeController;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_metronome);

        context = this;
        metronomeController = new MetronomeController(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar_more);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);


        // Saves the same two preferences as the back key. parseInt works because every writer of
        // bpmText sets it from an int.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metronomeController.stop();


                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("default_bpm", Integer.parseInt(bpmText.getText().toString()));
                editor.putInt("default_measure", measure);
                // commit writes synchronously, so the values are stored before finish closes the
                // screen.
                editor.commit();

                finish();
            }
        });


        // initViews must run before restoreSavedSettings, which writes to bpmText and
        // measureGroup, the views that initViews looks up.
        initViews();
        // restoreSavedSettings restores the saved bpm and measure into the views. Checking
        // the radio button fires the change listener, which sets measure and pushes both values to
        // the ticker.
        metronomeController.setListener(this);
        restoreSavedSettings();

        tapTracker = new TapTempoTracker();
        metronomeController.setBeatsPerMeasure(measure);



        restoreSavedSettings();

        tapTracker = new TapTempoTracker();


        // push initial values
        metronomeController.setBeatsPerMeasure(measure);



        // The icon flips before togglePlayback runs. The icon follows playing, while start or stop
        // follows the controller's own running state.
        playButton = (ImageView) findViewById(R.id.btnPlayStop);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playing) {
                    playing = false;
                    playButton.setImageResource(R.drawable.ic_media_play);
                } else {
                    playing = true;
                    playButton.setImageResource(R.drawable.ic_media_pause);
                }
                togglePlayback();
            }
        });

    }
    // Restores the saved bpm and measure
    private void restoreSavedSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


        // Falls back to 120 bpm when no value is saved.
        bpmText.setText(Integer.toString(prefs.getInt("default_bpm", 120)));

        // 默认为四分音符/小节
        int measure = prefs.getInt("default_measure", 4);
        int checkedId = 0;

        switch (measure) {
            case 1: {
                checkedId = R.id.measure1;
                break;
            }
            case 2: {
                checkedId = R.id.measure2;
                break;
            }
            case 3: {
                checkedId = R.id.measure3;
                break;
            }
            case 4: {
                checkedId = R.id.measure4;
                break;
            }
            case 5: {
                checkedId = R.id.measure5;
                break;
            }
            case 6: {
                checkedId = R.id.measure6;
                break;
            }
        }
        // A saved measure outside 1 to 6 leaves checkedId at 0, so the four-beat button is used
        // instead.
        if(checkedId == 0){
            checkedId = R.id.measure4;
        }
        // measure starts at 4 and initViews already checks the four-beat button, so a saved value
        // of 4 stays consistent even if no change event fires.
        measureGroup.check(checkedId);
    }
    /**
     * Sends the displayed bpm and the current measure to the ticker. It is called right before
     * start, on every measure change and on + and -.
     */
    private void pushSettingsToTicker() {
        metronomeController.setBpm(Integer.parseInt(bpmText.getText().toString()));
        metronomeController.setBeatsPerMeasure(measure);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Calls stop only while the controller reports that it is running.
     */
    public void stopTicker() {
        if (metronomeController.isRunning())
        {
            metronomeController.stop();

        }
    }



    private void initViews() {

        bpmText = (TextView) findViewById(R.id.bpmTextView);
        if (bpmText == null)
            bpmText.setText("120");

        setupTapButton();

        addButton = (ImageButton) findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // + adds one and clamps to 30..500, so 500 stays 500. The new value is then pushed
                // to the controller before refresh.
                int bpm = Integer.parseInt(bpmText.getText().toString()) + 1;
                bpm = (bpm < 30) ? 30 : ((bpm > 500) ? 500 : bpm);
                bpmText.setText(Integer.toString(bpm));

                pushSettingsToTicker();
                metronomeController.refresh();
            }
        });

        reduceButton = (ImageButton) findViewById(R.id.reduce);
        reduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // - mirrors +, clamping the same way, so 30 stays 30.
                int bpm = Integer.parseInt(bpmText.getText().toString()) - 1;
                bpm = (bpm < 30) ? 30 : ((bpm > 500) ? 500 : bpm);
                bpmText.setText(Integer.toString(bpm));

                pushSettingsToTicker();
                metronomeController.refresh();
            }
        });

        measureGroup = (RadioGroup) findViewById(R.id.bpc);
        // The four-beat button is checked before the listener is attached, so this initial check
        // fires no callback.
        measureGroup.check(R.id.measure4);
        measureGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the six measure buttons leaves measure and measureId unchanged,
                // and the old values are pushed again.
                switch (checkedId) {
                    case R.id.measure1: {
                        measure = 1;
                        measureId = checkedId;
                        break;
                    }
                    case R.id.measure2: {
                        measure = 2;
                        measureId = checkedId;
                        break;
                    }
                    case R.id.measure3: {
                        measure = 3;
                        measureId = checkedId;
                        break;
                    }
                    case R.id.measure4: {
                        measure = 4;
                        measureId = checkedId;
                        break;
                    }
                    case R.id.measure5: {
                        measure = 5;
                        measureId = checkedId;
                        break;
                    }
                    case R.id.measure6: {
                        measure = 6;
                        measureId = checkedId;
                        break;
                    }
                }
                pushSettingsToTicker();
                group.check(measureId);

                metronomeController.refresh();
            }
        });

    }

    @Override
    public void onMetronomeStarted() {

    }

    @Override
    public void onMetronomeStopped() {

    }


    public void clickAssumeDefaultValues(View view) {
        restoreSavedSettings();
    }

    public void clickSetDefault(View view) {

    }

    public void clickTapTempo(View view) {

    }

    private void setupTapButton() {
        // Acts on ACTION_DOWN so the tap time is taken at touch, and consumes that event; other
        // actions return false. A tap while playing stops the ticker and shows the play icon, so
        // the next play press starts at the tapped bpm.
        findViewById(R.id.actTempo).setOnTouchListener(new View.OnTouchListener() { 
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    onTempoTap();

                    if(playing){
                        metronomeController.stop();
                        playing = false;
                        playButton.setImageResource(R.drawable.ic_media_play);
                    }
                    return true;
                }
                return false;  
            }

        });
        
    }
    /**
     * The tap is recorded before the bpm is recomputed, so the new tap counts in the average.
     */
    public void onTempoTap() {
        vibrate(50L);
        tapTracker.recordTap();
        restartTapTimer();
        updateTapBpm();
    }

    private void restartTapTimer() {
        cancelResetTimer();
        scheduleReset();
    }

    private void cancelResetTimer() {
        if (resetTimer != null) {
            resetTimer.cancel();
        }
    }

    private void scheduleReset() {
        // The timer is a daemon, and reset runs on its thread 2000 ms after the latest tap. Taps
        // 600 ms apart keep pushing the reset back, while a pause longer than two seconds clears
        // the list so the next tap starts a new measurement.
        resetTimer = new Timer("reset-bpm-calculator", true);
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tapTracker.reset();
            }
        }, 2000L);
    }

    /**
     * Taps at 0, 500 and 1000 ms give tapBpm 120, and the display shows 120. After a single tap
     * tapBpm keeps its previous value, which is shown again if it is above 0.
     */
    private void updateTapBpm() {
        computeTapBpm();
        String bpm = bpmText.getText().toString();

        if (tapBpm > 0) {
            bpm = Integer.toString(tapBpm);
        }

        bpmText.setText(bpm);
    }

    private void computeTapBpm() {
        // Wait until we have at least 2 beats to calculate
        if(tapTracker.tapTimes.size() >= 2) {
            tapBpm = tapTracker.computeBpm();
            // Taps 100 ms apart give 60000 / 100 = 600, which is clamped to 500.
            tapBpm = tapBpm < 30 ? 30 : (tapBpm > 500 ? 500 : tapBpm);
        }
    }

    /**
     * Decides from the controller's state, not from playing. Settings are pushed just before
     * start, so the ticker begins at the shown bpm and measure.
     */
    public void togglePlayback() {

        if(!metronomeController.isRunning()){
            pushSettingsToTicker();
            metronomeController.start();
        } else {
            metronomeController.stop();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event acts. Repeats from holding the key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
									
            stopTicker();
            
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("default_bpm", Integer.parseInt(bpmText.getText().toString()));
            editor.putInt("default_measure", measure);
            editor.commit();
            
            finish();

			return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending tap reset so its timer does not fire after the screen is gone.
        cancelResetTimer();
    }

}
