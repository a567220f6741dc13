/*
 * Carries a player's status, which is one of the STATUS_ constants, along with its position and
 * extra. Players keep one live instance and hand listeners copies made by the copy constructor, so
 * the object a listener receives does not change after delivery.
 */
package com.lordavia.drum.b.a;

public class PlaybackState {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_PREPARING = 1;
    public static final int STATUS_PREPARED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSEED = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_ERROR = 6;

    private int status;

    private long position;

    private int extra;


    public PlaybackState() {
        this.status = STATUS_NONE;
        this.position = 0;
    }

    public PlaybackState(PlaybackState ps) {
        this.status = ps.status;
        this.position = ps.position;
        this.extra = ps.extra;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
