/*
 * Plays a raw PCM file through an AudioTrack in streaming mode. initTrack must run first, because
 * play, pause and release use the track it creates. play then starts a pool task that skips the
 * bytes already played, writes the file in chunks until the end or until playing turns false, and
 * keeps the byte count in position. Every status change is posted to the listener on the main
 * thread. Reaching the end releases the track, so another play needs initTrack again.
 */
package com.lordavia.drum.b.b;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lordavia.common.MyApp;
import com.lordavia.drum.b.BufferSizes;
import com.lordavia.drum.b.a.PlaybackState;
import com.lordavia.drum.utils.AudioPlayer;

import java.io.File;
import java.io.FileInputStream;

public class AudioTrackPlayer {

    private String path;

    private AudioTrack track;

    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int channelCount = 1;
    private int sampleRate = 44100;

    /**
     * Written by pause and release on the caller's thread and read by the writing task, hence
     * volatile.
     */
    private volatile boolean playing = true;
    private byte[] buffer = new byte[160 * 1000];
    private AudioPlayer.OnStateChangedListener listener;
    /**
     * Counts the bytes of the file already written to the track. startWriting skips this many, so
     * a play after a pause resumes there.
     */
    private volatile long position = 0;
    private PlaybackState state;


    public AudioTrackPlayer(String path, int format, int channelCount, int sampleRate) {
        state = new PlaybackState();
        this.path = path;
        audioFormat = format;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public void pause() {
        Log.d("AudioTrackPlayTask", "pause");
        playing = false;
        track.pause();
        state.setStatus(PlaybackState.STATUS_PAUSEED);
        notifyState();
    }

    public void release() {
        Log.d("AudioTrackPlayTask", "release");
        playing = false;
        track.release();
    }

    public void play() {
        Log.d("AudioTrackPlayTask", "play");
        playing = true;
        track.play();
        startWriting();
    }


    public boolean isPlaying() {
        return playing;
    }

    public void setListener(AudioPlayer.OnStateChangedListener listener) {
        this.listener = listener;
    }


    public void initTrack() {
        state.setStatus(PlaybackState.STATUS_NONE);
        notifyState();
        // Sized for 16-bit mono. At 44100 Hz a tenth of a second is 8820 bytes, or 4410 samples,
        // which rounds up to 4480 samples, or 8960 bytes, unless the platform minimum is larger.
        int bufferSize = BufferSizes.computeBufferSize(sampleRate, BufferSizes.Format.PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM
        );
        track.setStereoVolume(1.0f, 1.0f);
    }

    public void startWriting() {
        state.setStatus(PlaybackState.STATUS_PREPARING);
        notifyState();
        MyApp.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int readFromFile;
                File file = new File(path);
                System.out.println(file.length());
                try {
                    FileInputStream inputStream = new FileInputStream(file);

                    // resume from where the last pause stopped
                    inputStream.skip(position);
                    state.setStatus(PlaybackState.STATUS_PLAYING);
                    notifyState();
                    // read runs before playing is tested, so after a pause the chunk just read is
                    // neither written nor counted, and it is read again on the next play.
                    while ((readFromFile = inputStream.read(buffer)) >= 0 && playing) {
                        System.out.println("write pcm data");
                        track.write(buffer, 0, readFromFile);
                        position += readFromFile;
                    }

                    inputStream.close();
                    // Only the end of the file completes playback; a pause or release that ends
                    // the loop leaves the track and the position as they are.
                    if (readFromFile < 0) {
                        // The next play starts again from the beginning.
                        position = 0;
                        track.release();

                        playing = false;
                        state.setStatus(PlaybackState.STATUS_COMPLETED);
                        notifyState();
                    }

                } catch (Exception ex) {
                    Log.w("AcmeMediaPlayer", ex);
                    state.setStatus(PlaybackState.STATUS_ERROR);
                    notifyState();
                }
            }
        });
    }

    private void notifyState() {
        if (listener != null) {
            // The copy is taken when the posted task runs, not when it is posted, so two quick
            // changes can both report the later status.
            MyApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(new PlaybackState(state));
                }
            });
        }
    }

    public int getDuration() {
        return 0;
    }

    public int getPosition() {
        return 0;
    }

    public void reset() {
    }

}
