/*
 * Playing one audio file: set the path, then play, pause, seek or release. State changes and the
 * position in milliseconds arrive through two separate listeners.
 */
package com.lordavia.drum.utils;

import com.lordavia.drum.b.a.PlaybackState;

/**
 * A player of one audio file, with state and progress listeners.
 */
public interface AudioPlayer {

    void setDataSource(String path);

    void setListener(OnStateChangedListener listener);

    void play();

    void pause();

    void release();

    boolean isPlaying();

    int getDuration();

    /**
     * timeMs is in milliseconds, like the progress reports.
     */
    void seekTo(int timeMs);

    void setProgressListener(OnProgressListener listener);

    interface OnStateChangedListener {
        void onStateChanged(PlaybackState state);
    }

    interface OnProgressListener {
        void onProgress(int millis);
    }
}
