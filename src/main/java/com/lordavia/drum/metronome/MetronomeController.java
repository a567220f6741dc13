package com.lordavia.drum.metronome;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lordavia.drum.MetronomeTask;
import com.lordavia.drum.R;
import com.lordavia.drum.metronome.listener.TempoListener;

/**
 * Runs a MetronomeTask on its own thread. The accent is the kit's cowbell sample and the click its
 * closed hi-hat. setBpm and setBeatsPerMeasure take effect on start, or on refresh while running.
 */
public class MetronomeController {
    private final SoundPool soundPool;
    private final int accentSoundId;
    private final int clickSoundId;
    private int bpm = 120;
    private int beatsPerMeasure = 4;
    private TempoListener listener;
    private MetronomeTask task;
    private Thread thread;

    public MetronomeController(Context context) {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        // SoundPool loads asynchronously, so a beat played before loading finishes may be silent.
        accentSoundId = soundPool.load(context, R.raw.drum_cowbell, 1);
        clickSoundId = soundPool.load(context, R.raw.drum_closehh, 1);
    }

    public void setListener(TempoListener listener) {
        this.listener = listener;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public void setBeatsPerMeasure(int beatsPerMeasure) {
        this.beatsPerMeasure = beatsPerMeasure;
    }

    public boolean isRunning() {
        return task != null && task.isRunning();
    }

    public void start() {
        if (isRunning()) {
            return;
        }
        // Each start makes a new task and thread. A stopped task is simply dropped.
        task = new MetronomeTask(soundPool, accentSoundId, clickSoundId);
        // refresh runs before the thread starts, so the first beat already uses the current bpm
        // and beats per measure.
        refresh();
        thread = new Thread(task, "metronome");
        thread.start();
        // run() raises the task's running flag itself; waiting for it here keeps a stop() that
        // follows at once from being undone by it.
        while (!task.isRunning() && thread.isAlive()) {
            Thread.yield();
        }
        if (listener != null) {
            listener.onMetronomeStarted();
        }
    }

    public void stop() {
        if (task != null) {
            task.setRunning(false);
            // Wakes the task from its sleep so it ends now rather than after the beat.
            thread.interrupt();
            // Cleared at once, so isRunning turns false and start can begin a new task while the
            // old thread is still ending.
            task = null;
            thread = null;
            if (listener != null) {
                listener.onMetronomeStopped();
            }
        }
    }

    /**
     * Hands the current bpm and beats per measure to the running task, from its next beat on.
     */
    public void refresh() {
        if (task != null) {
            task.setBpm(bpm).setBeatsPerMeasure(beatsPerMeasure);
        }
    }
}
