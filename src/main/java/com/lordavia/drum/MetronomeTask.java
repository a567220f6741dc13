package com.lordavia.drum;

import android.media.SoundPool;

/**
 * Beat loop meant to run on its own thread. Beat 0 of each measure plays the accent sound and the
 * others play the click. Setting running to false ends the loop after the current sleep; an
 * interrupt ends it at once.
 */
public class MetronomeTask implements Runnable {

    private SoundPool soundPool;

    private int accentSoundId;
    private int clickSoundId;
    private volatile int bpm = 120;
    private volatile int beatsPerMeasure = 4;
    private volatile float volume = 1;

    private volatile boolean running = false;

    public MetronomeTask(SoundPool soundPool, int accentSoundId, int clickSoundId) {
        this.soundPool = soundPool;
        this.accentSoundId = accentSoundId;
        this.clickSoundId = clickSoundId;
    }

    public MetronomeTask setBpm(int bpm) {
        // Limited to 30..500. At 500 the sleep is 120 ms, and at 30 it is 2000 ms.
        bpm = bpm < 30 ? 30 : bpm;
        bpm = bpm > 500 ? 500 : bpm;
        this.bpm = bpm;
        return this;
    }

    public MetronomeTask setBeatsPerMeasure(int beatsPerMeasure) {
        // Values below 1 fall back to 4. That also keeps the count % beatsPerMeasure in run from
        // dividing by zero.
        beatsPerMeasure = beatsPerMeasure < 1 ? 4 : beatsPerMeasure;
        this.beatsPerMeasure = beatsPerMeasure;
        return this;
    }

    public MetronomeTask setVolume(int volume) {
        // A negative volume becomes full volume rather than silence. The result is scaled to 0..1
        // for SoundPool.
        volume = volume < 0 ? 100 : volume;
        volume = volume > 100 ? 100 : volume;
        this.volume = volume / 100f;
        return this;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        running = true;
        long count = 0;
        while (running) {
            // bpm and beatsPerMeasure are read fresh on each beat, so changes apply from the next
            // beat.
            if (count % beatsPerMeasure == 0) {
                // play emphasized tick every new bar
                soundPool.play(accentSoundId, volume, volume, 0, 0, 1);
            } else {
                // play unemphasized tick
            	soundPool.play(clickSoundId, volume, volume, 0, 0, 1);
            } 
            
            try {
                // Integer division: at 120 bpm the sleep is 500 ms. The time spent in play is not
                // subtracted, so the tempo runs slightly slow.
                Thread.sleep((60 * 1000) / bpm); // sleep for amount of time until next beat
            } catch (InterruptedException ex) { running = false; Thread.currentThread().interrupt(); }
            count++; // increment the beat count

      }
      
    }
}
