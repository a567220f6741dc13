/*
 * Holds one drum pad's type, sample index, raw resource id, view id, volume and the stream id of
 * its current sound. Only the stream id changes after construction, through setStreamId.
 */
package com.lordavia.drum.audio;

/**
 * 类似钢琴上键的感念，鼓垫上的一个位置，对应一帧，一拍，一个按钮
 */
public class SoundPad {

    private int index;//对应采样声音的索引
    private int loop;
    private int resourceId;
    private int viewId;
    private int volume;//音量
    /**
     * Stays -1 until setStreamId records a stream, so -1 can be read as no stream yet.
     */
    private int streamId = -1;//播放的流ID
    private PadType type;

    public SoundPad(PadType type, int index, int resourceId, int viewId) {
        this.type = type;
        this.index = index;
        this.resourceId = resourceId;
        this.viewId = viewId;
        // Volume always starts at 100. loop is never assigned in this class, so getLoop returns
        // 0.
        volume = 100;
    }

    public int getIndex() {
        return index;
    }

    public int getLoop() {
        return loop;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getVolume() {
        return  volume;
    }

    public enum PadType {
        TYPE_BLACK, TYPE_WHITE
    }
}
