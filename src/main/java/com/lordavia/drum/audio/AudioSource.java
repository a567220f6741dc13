/*
 * Tracks one playing sample: its resource and stream ids, start time, looping flag and a list of
 * time-stamped volume entries. getValueAt reports the volume in effect at a given wall-clock time,
 * trimming expired entries from the head of the list under the lock and falling back to 100.
 */
package com.lordavia.drum.audio;

import java.util.ArrayList;
import java.util.List;

public class AudioSource {

    private boolean looping;
    private int streamId;
    private int resourceId;
    private long startTime;
    private List<Entry> entries;
    /**
     * Held only while getValueAt trims the head of entries.
     */
    private final Object lock = new Object();

    /**
     * Seeds a single entry holding volume, stamped with the current wall-clock time in
     * milliseconds.
     */
    public AudioSource(int resourceId, int streamId,long startTime, boolean looping, int volume) {
        entries = new ArrayList<Entry>();
        this.resourceId = resourceId;
        this.streamId = streamId;
        this.startTime = startTime;
        this.looping = looping;
        entries.add(new Entry(volume, System.currentTimeMillis()));
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getStreamId() {
        return streamId;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Returns 100 (full volume) when there are no entries or the first entry is stamped after
     * begin. begin is compared with System.currentTimeMillis values.
     */
    public int getValueAt(long begin) {
        if (entries.isEmpty()) {
            return 100;
        }
        Entry e = entries.get(0);
        synchronized (lock) {
            // An entry counts as expired only when its duration is positive and not below begin,
            // so an entry whose duration is still 0 stays at the head.
            while (e != null && e.getDuration() > 0 && e.getDuration() >= begin) {//有过期的直接清除
                entries.remove(0);
                e = entries.get(0);
            }
        }

        e = entries.get(0);
        // Example: with the head stamped 5000, begin 4000 returns 100 and begin 6000 returns the
        // stored volume.
        if (e == null || e.getTime() > begin) {
            return 100;
        }
        return e.getValue();
    }

    public static class Entry {
        private int value;
        /**
         * duration has no setter, so it stays 0.
         */
        private long time, duration;

        public Entry(int value, long time) {
            this.value = value;
            this.time = time;
        }

        public int getValue() {
            return value;
        }

        public long getTime() {
            return time;
        }

        public long getDuration() {
            return duration;
        }
    }

}
