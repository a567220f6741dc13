package com.lordavia.drum.metronome.listener;

/**
 * Told when a metronome starts or stops ticking.
 */
public interface TempoListener {
    /**
     * Called synchronously from start and stop on the caller's thread, after the state has
     * changed.
     */
    void onMetronomeStarted();

    void onMetronomeStopped();
}
