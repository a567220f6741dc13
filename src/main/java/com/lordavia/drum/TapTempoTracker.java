/*
 * Collects tap timestamps in wall-clock milliseconds and turns them into a tempo. computeBpm
 * averages the gaps between consecutive taps and divides a minute by that average, and reset
 * empties the list.
 */
package com.lordavia.drum;

import java.util.ArrayList;

public class TapTempoTracker {

    private static final Long MINUTE_MS = 60000L;

    public ArrayList<Long> tapTimes;

    private boolean tracking = false;

    public TapTempoTracker() {
        tapTimes = new ArrayList<Long>();
    }

    public void recordTap() {
        Long now = System.currentTimeMillis();

        tapTimes.add(now);
        this.tracking = true;
    }

    public int computeBpm() {
        return bpmFromIntervals(intervals());
    }

    public void reset() {
        this.tapTimes.clear();
        this.tracking = false;
    }

    private ArrayList<Long> intervals() {
        ArrayList<Long> intervals = new ArrayList<Long>();

        for(int i = 0; i < tapTimes.size() - 1; i++) {
            Long interval = tapTimes.get(i + 1) - tapTimes.get(i);
            intervals.add(interval);
        }

        return intervals;
    }

    private int bpmFromIntervals(ArrayList<Long> intervals) {
        Long total = 0L;

        for(Long interval : intervals) {
            total = total + interval;
        }

        // Taps at 0, 480 and 1000 ms give gaps of 480 and 520, an average of 500, and 60000 / 500
        // = 120.
        Long average = total / intervals.size();

        return (int) (MINUTE_MS / average);
    }

}
