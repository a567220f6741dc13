package com.lordavia.drum.audio;

/**
 * 类似钢琴上键的感念，鼓垫上的一个位置，对应一帧，一拍，一个按钮
 */
public class SoundPad {

    private int index;//对应采样声音的索引
    private int flags;
    private int position;//第几拍
    private int velocity;//按钮受到力度
    private int volume;//音量
    /**
     * -1 means no playback stream has been assigned yet.
     */
    private int channel = -1;//播放的流ID
    private PadType type;

    public SoundPad(PadType type, int index, int position, int velocity) {
        this.type = type;
        this.index = index;
        this.position = position;
        this.velocity = velocity;
        // Volume always starts at 100 regardless of velocity. flags is never assigned in this
        // class, so getFlags returns 0.
        volume = 100;
    }

    public int getIndex() {
        return index;
    }

    public int getFlags() {
        return flags;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getPosition() {
        return position;
    }

    public int getVolume() {
        return  volume;
    }

    public enum PadType {
        TYPE_BLACK, TYPE_WHITE
    }
}
