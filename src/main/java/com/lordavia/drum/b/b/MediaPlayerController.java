/*
 * Exposes one AudioPlayer over two backends, a MediaPlayer or an AudioTrackPlayer for raw PCM,
 * chosen by the flag given to load. load releases any earlier player, resets the state and builds
 * the new backend, so it has to come before the other calls; each later call then branches on that
 * flag. In MediaPlayer mode, status changes also drive a once-a-second progress loop that
 * ProgressHandler runs through message 1. PREPARED and play start the loop, while COMPLETED, ERROR
 * and release stop it.
 */
package com.lordavia.drum.b.b;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.lordavia.drum.b.a.PlaybackState;
import com.lordavia.drum.utils.AudioPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MediaPlayerController implements AudioPlayer {

    private String path;
    private boolean audioTrackMode;
    private MediaPlayer mediaPlayer;
    private AudioPlayer.OnStateChangedListener listener;
    private Handler handler;
    private AudioPlayer.OnProgressListener progressListener;
    private PlaybackState state;

    private AudioTrackPlayer audioTrackPlayer;

    public MediaPlayerController() {
        // The no-argument Handler constructor binds to the current thread's Looper. The controller
        // therefore has to be built on a thread that has one, and progress callbacks run on that
        // thread.
        handler = new ProgressHandler(this);
    }

    @Override
    public void setDataSource(String path) {
        // setDataSource always selects MediaPlayer mode; AudioTrack mode is reachable only through
        // load.
        load(path, false);
    }

    public void load(String path, boolean audioTrackMode) {
        // A player from an earlier load is released before it is replaced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (audioTrackPlayer != null) {
            audioTrackPlayer.release();
        }
        this.path = path;
        this.audioTrackMode = audioTrackMode;
        // A fresh state per load restarts the status at NONE for the new source.
        state = new PlaybackState();
        prepare();
    }

    @Override
    public void setListener(AudioPlayer.OnStateChangedListener listener) {
        this.listener = listener;
        // prepare already hands the current listener to a new AudioTrackPlayer, so this forwarding
        // matters only when the listener is set after load.
        if (usesAudioTrack()) {
            audioTrackPlayer.setListener(this.listener);
        }
    }

    @Override
    public void play() {
        if (usesAudioTrack()) {
            audioTrackPlayer.play();
        } else {
            // Message 1 starts the once-a-second progress loop in ProgressHandler. A loop already
            // scheduled (from PREPARED or an earlier play) is removed first, so only one runs.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);

            mediaPlayer.start();
            state.setStatus(PlaybackState.STATUS_PLAYING);
            notifyState();
        }
    }


    @Override
    public void release() {
        // The progress loop reads the player, so it ends before the player is dropped.
        handler.removeMessages(1);
        if (usesAudioTrack()) {
            audioTrackPlayer.release();
            audioTrackPlayer = null;
        } else {

            mediaPlayer.release();
            mediaPlayer = null;
        }


    }

    @Override
    public void pause() {
        if (usesAudioTrack()) {
            audioTrackPlayer.pause();
        } else {
            mediaPlayer.pause();
            state.setStatus(PlaybackState.STATUS_PAUSEED);
            notifyState();
        }
    }

    @Override
    public boolean isPlaying() {
        // The null checks keep isPlaying usable after release, which drops the backend.
        if (usesAudioTrack()) {
            if (audioTrackPlayer == null) {
                return false;
            } else {
                return audioTrackPlayer.isPlaying();
            }
        } else {
            if (mediaPlayer == null) {
                return false;
            } else {
                return mediaPlayer.isPlaying();
            }

        }

    }

    @Override
    public int getDuration() {
        if (usesAudioTrack()) {
            return audioTrackPlayer.getDuration();
        } else {
            return mediaPlayer.getDuration();
        }

    }

    @Override
    public void seekTo(int timeMs) {
        if (usesAudioTrack()) {
            audioTrackPlayer.reset();
        } else {
            // The time goes straight to MediaPlayer, and the progress loop reports the new
            // position on its next tick.
            mediaPlayer.seekTo(timeMs);
        }

    }

    @Override
    public void setProgressListener(AudioPlayer.OnProgressListener l) {
        this.progressListener = l;
        // Clearing the listener stops the loop. Setting a new one does not restart it until the
        // next PREPARED status or play.
        if (progressListener == null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    private void prepare() {
        if (usesAudioTrack()) {
            audioTrackPlayer = new AudioTrackPlayer(path, AudioFormat.ENCODING_PCM_16BIT, 2, 44100);
            audioTrackPlayer.setListener(listener);
            audioTrackPlayer.initTrack();
        } else {
            prepareMediaPlayer();
        }
    }

    private void prepareMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);


            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    state.setStatus(PlaybackState.STATUS_PREPARED);
                    notifyState();
                }
            });

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state.setStatus(PlaybackState.STATUS_COMPLETED);
                    notifyState();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    state.setStatus(PlaybackState.STATUS_ERROR);
                    notifyState();
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener and the status stays ERROR.
                    return true;
                }
            });

            mediaPlayer.prepare();
            state.setStatus(PlaybackState.STATUS_PREPARING);
            notifyState();
        } catch (IOException e) {
            // An IOException from setDataSource or prepare ends as ERROR; other exceptions pass to
            // the caller of load.
            e.printStackTrace();
            state.setStatus(PlaybackState.STATUS_ERROR);
            notifyState();
        }
    }


    private boolean usesAudioTrack() {
        return audioTrackMode;
    }

    /**
     * Unlike AudioTrackPlayer, this calls the listener directly on the calling thread instead of
     * posting to the main thread.
     */
    private void notifyState() {
        if (state.getStatus() == PlaybackState.STATUS_PREPARED) {
            handler.sendEmptyMessage(1);
        } else if (state.getStatus() == PlaybackState.STATUS_COMPLETED ||
                state.getStatus() == PlaybackState.STATUS_ERROR) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
        if (listener != null) {
            listener.onStateChanged(new PlaybackState(state));
        }
    }


    /**
     * Reports the playback position to the progress listener about once per second.
     */
    private static class ProgressHandler extends Handler {

        /**
         * A weak reference lets the controller be collected while a delayed message is still
         * queued; the loop then stops at the null check.
         */
        private WeakReference<MediaPlayerController> owner;

        public ProgressHandler(MediaPlayerController controller) {
            owner = new WeakReference<>(controller);
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (owner.get() == null) {
                    return;
                }
                int progress;
                MediaPlayerController pc = owner.get();
                if (pc.usesAudioTrack()) {
                    progress = pc.audioTrackPlayer.getPosition();
                } else {
                    progress = pc.mediaPlayer.getCurrentPosition();
                }
                if (pc.progressListener != null) {
                    pc.progressListener.onProgress(progress);
                }
                // The delay lines the next report up with the next whole second of position. At
                // 2350 ms it waits 650 ms, and at 3000 ms it waits a full 1000 ms.
                sendEmptyMessageDelayed(1, 1000 - progress % 1000);
            }
        }
    }
}
