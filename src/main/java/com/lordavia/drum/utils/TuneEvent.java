package com.lordavia.drum.utils;

import android.view.View;

/**
 * One pad hit of a recording: the tune (pad number 1 to 12) and the pad view it was played on,
 * which is null for hits read back from JSON.
 */
public class TuneEvent {
    private final int tune;
    private final View view;

    public TuneEvent(int tune, View view) {
        this.tune = tune;
        this.view = view;
    }

    public int getTune() {
        return tune;
    }

    /**
     * Null for hits read back from JSON, so check before using it.
     */
    public View getView() {
        return view;
    }
}
