/*
 * Plays drum-pad samples through one shared SoundPool and records each hit so a TrackMixer can
 * build a recording. getInstance returns a single instance, and loadKit sets it up once by mapping
 * 24 pad view ids to SoundPad entries for one of five kits. triggerPad then plays a pad and passes
 * an AudioSource describing the hit to addHit. While no recorder exists, hits are buffered in
 * pendingHits and trimmed by age. startRecording hands that list and a start time to a new
 * TrackMixer, and later hits go straight to it until stopRecording is followed by finishRecording
 * or discardRecording, which clear the recorder.
 */
package com.lordavia.drum.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.lordavia.core.util.LogUtils;
import com.lordavia.drum.R;
import com.lordavia.drum.audio.SoundPad.PadType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only getInstance is synchronized. The ready flag is written from the SoundPool load-complete
 * callback, while the other fields are read and written by whichever thread calls the public
 * methods.
 */
public class PadSoundPlayer {
    /**
     * Created by loadKit and null until then, which hasKit depends on. Its sample ids are stored
     * in each SoundPad, and the stream ids it returns from play are stored there by triggerPad.
     */
    private SoundPool soundPool;
    /**
     * Keyed by pad view id. A LinkedHashMap keeps insertion order, so stopRecording stops pads
     * drum1..drum12 and then stn1..stn12.
     */
    private Map<Integer, SoundPad> soundPads = new LinkedHashMap<>();
    /**
     * Held statically. release sets it back to null, so the next getInstance call builds a new
     * player with an empty pad map and no pool.
     */
    private static PadSoundPlayer instance;
    /**
     * Becomes true the first time any sample finishes loading, whatever its status, so it does not
     * mean every pad is decoded. Nothing in this class sets it back to false; only a fresh
     * instance after release starts false again.
     */
    private boolean ready = false;
    /**
     * True once loadKit has queued all its loads. SoundPool loads finish asynchronously, so this
     * says nothing about whether samples are playable; ready is the flag triggerPad checks.
     */
    private boolean loaded;
    /**
     * Non-null from startRecording until finishRecording or discardRecording. addHit uses its
     * presence to decide whether a hit is buffered or sent to the mixer.
     */
    private TrackMixer recorder;
    /**
     * Hits made while not recording. Non-looping entries older than 8000 ms are pruned, so a new
     * recording starts from looping hits plus roughly the last eight seconds of one-shot hits.
     */
    private List<AudioSource> pendingHits;
    String[] soundNames = new String[]{"drum_cabase", "drum_clap", "drum_closehh", "drum_cowbell", "drum_crash", "drum_kick","drum_openhh",
           "drum_ride","drum_snare","drum_tom1","drum_tom2","drum_tom3"};


    /**
     * Private, so instances come only from getInstance; the pad map stays empty and the pool null
     * until loadKit runs.
     */
    private PadSoundPlayer() {
        pendingHits = new ArrayList<>();
    }

    /**
     * Runs its body at most once per instance: once hasKit is true it returns at once, so a later
     * call with a different kit value changes nothing until release and a new instance. Values 1
     * to 5 choose the sample family. Any other value queues no loads and leaves the map empty, so
     * hasKit stays false and a later call builds another pool.
     */
    public void loadKit(Context context, int kit) {
        if (hasKit()) {
            return;
        }
        // API 21 and later build the pool through SoundPool.Builder with AudioAttributes, and
        // earlier releases use the older constructor. The two paths cap concurrent streams
        // differently, 10 here and 5 below, and past that cap SoundPool stops an existing stream
        // to start a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setMaxStreams(10);

            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            // The music stream type makes this branch play on the same stream as the older
            // constructor below, so both follow the media volume.
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);

            builder.setAudioAttributes(attrBuilder.build());
            soundPool= builder.build();
        }
        else
        {
            // The arguments are the maximum stream count, the stream type and the sample-rate
            // quality, where 0 is the default.
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // Registered before any load call so that no completion can arrive before the listener
        // exists.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A non-zero status marks a failed load, but it is not checked, so a single
                // finished sample enables playback for every pad.
                ready = true;
                System.out.println("setOnLoadCompleteListener");
            }
        });
        // Cleared before the map is filled, so isLoaded reads false while loading is under way.
        loaded = false;
        if (kit == 1) {
            // Each SoundPad receives the pad type, the sample id returned by load (the trailing 1
            // is load's priority argument), the raw resource id that later goes into each
            // AudioSource, and the pad's own view id as the map key. Pads drum1 to drum12 take
            // kick, snare, tom1, tom2, tom3, closehh, crash, ride, openhh, cabasa, clap and
            // cowbell, in that order.
            soundPads.put(R.id.drum1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_kick, 1), R.raw.drum_kick, R.id.drum1));
            soundPads.put(R.id.drum2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_snare, 1), R.raw.drum_snare, R.id.drum2));
            soundPads.put(R.id.drum3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_tom1, 1), R.raw.drum_tom1, R.id.drum3));
            soundPads.put(R.id.drum4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_tom2, 1), R.raw.drum_tom2, R.id.drum4));
            soundPads.put(R.id.drum5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_tom3, 1), R.raw.drum_tom3, R.id.drum5));
            soundPads.put(R.id.drum6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_closehh, 1), R.raw.drum_closehh, R.id.drum6));

            soundPads.put(R.id.drum7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_crash, 1), R.raw.drum_crash, R.id.drum7));
            soundPads.put(R.id.drum8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_ride, 1), R.raw.drum_ride, R.id.drum8));
            soundPads.put(R.id.drum9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_openhh, 1), R.raw.drum_openhh, R.id.drum9));
            soundPads.put(R.id.drum10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_cabasa, 1), R.raw.drum_cabasa, R.id.drum10));

            soundPads.put(R.id.drum11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_clap, 1), R.raw.drum_clap, R.id.drum11));
            soundPads.put(R.id.drum12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_cowbell, 1), R.raw.drum_cowbell, R.id.drum12));


            // stn1 to stn12 repeat the same twelve resources in the same order, but each one is
            // loaded again. As a result every stn pad has its own sample id and keeps its own
            // stream id, apart from the matching drum pad.
            soundPads.put(R.id.stn1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_kick, 1), R.raw.drum_kick, R.id.stn1));
            soundPads.put(R.id.stn2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_snare, 1), R.raw.drum_snare, R.id.stn2));
            soundPads.put(R.id.stn3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_tom1, 1), R.raw.drum_tom1, R.id.stn3));
            soundPads.put(R.id.stn4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_tom2, 1), R.raw.drum_tom2, R.id.stn4));
            soundPads.put(R.id.stn5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_tom3, 1), R.raw.drum_tom3, R.id.stn5));
            soundPads.put(R.id.stn6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_closehh, 1), R.raw.drum_closehh, R.id.stn6));

            soundPads.put(R.id.stn7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_crash, 1), R.raw.drum_crash, R.id.stn7));
            soundPads.put(R.id.stn8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_ride, 1), R.raw.drum_ride, R.id.stn8));
            soundPads.put(R.id.stn9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_openhh, 1), R.raw.drum_openhh, R.id.stn9));
            soundPads.put(R.id.stn10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_cabasa, 1), R.raw.drum_cabasa, R.id.stn10));

            soundPads.put(R.id.stn11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_clap, 1), R.raw.drum_clap, R.id.stn11));
            soundPads.put(R.id.stn12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.drum_cowbell, 1), R.raw.drum_cowbell, R.id.stn12));

        }
        else if (kit == 2) {

            // Kit 2 keeps the 24-pad layout and sample order above, using the dance_ resources as
            // they are named.
            soundPads.put(R.id.drum1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_kick, 1), R.raw.dance_kick, R.id.drum1));
            soundPads.put(R.id.drum2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_sanre, 1), R.raw.dance_sanre, R.id.drum2));
            soundPads.put(R.id.drum3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_tom1, 1), R.raw.dance_tom1, R.id.drum3));
            soundPads.put(R.id.drum4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_tom2, 1), R.raw.dance_tom2, R.id.drum4));
            soundPads.put(R.id.drum5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_tom3, 1), R.raw.dance_tom3, R.id.drum5));
            soundPads.put(R.id.drum6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_closehh, 1), R.raw.dance_closehh, R.id.drum6));

            soundPads.put(R.id.drum7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_crash_cymbal, 1), R.raw.dance_crash_cymbal, R.id.drum7));
            soundPads.put(R.id.drum8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_ride, 1), R.raw.dance_ride, R.id.drum8));
            soundPads.put(R.id.drum9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_openhh, 1), R.raw.dance_openhh, R.id.drum9));
            soundPads.put(R.id.drum10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_cabasa, 1), R.raw.dance_cabasa, R.id.drum10));

            soundPads.put(R.id.drum11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_clap, 1), R.raw.dance_clap, R.id.drum11));
            soundPads.put(R.id.drum12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_cowbell, 1), R.raw.dance_cowbell, R.id.drum12));


            soundPads.put(R.id.stn1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_kick, 1), R.raw.dance_kick, R.id.stn1));
            soundPads.put(R.id.stn2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_sanre, 1), R.raw.dance_sanre, R.id.stn2));
            soundPads.put(R.id.stn3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_tom1, 1), R.raw.dance_tom1, R.id.stn3));
            soundPads.put(R.id.stn4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_tom2, 1), R.raw.dance_tom2, R.id.stn4));
            soundPads.put(R.id.stn5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_tom3, 1), R.raw.dance_tom3, R.id.stn5));
            soundPads.put(R.id.stn6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_closehh, 1), R.raw.dance_closehh, R.id.stn6));

            soundPads.put(R.id.stn7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_crash_cymbal, 1), R.raw.dance_crash_cymbal, R.id.stn7));
            soundPads.put(R.id.stn8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_ride, 1), R.raw.dance_ride, R.id.stn8));
            soundPads.put(R.id.stn9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_openhh, 1), R.raw.dance_openhh, R.id.stn9));
            soundPads.put(R.id.stn10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_cabasa, 1), R.raw.dance_cabasa, R.id.stn10));

            soundPads.put(R.id.stn11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_clap, 1), R.raw.dance_clap, R.id.stn11));
            soundPads.put(R.id.stn12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.dance_cowbell, 1), R.raw.dance_cowbell, R.id.stn12));


        }
        else  if (kit == 3) {
            // Kit 3 uses the same layout and order with the hiphop_ resources.
            soundPads.put(R.id.drum1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_kick, 1), R.raw.hiphop_kick, R.id.drum1));
            soundPads.put(R.id.drum2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_snare, 1), R.raw.hiphop_snare, R.id.drum2));
            soundPads.put(R.id.drum3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_tom1, 1), R.raw.hiphop_tom1, R.id.drum3));
            soundPads.put(R.id.drum4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_tom2, 1), R.raw.hiphop_tom2, R.id.drum4));
            soundPads.put(R.id.drum5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_tom3, 1), R.raw.hiphop_tom3, R.id.drum5));
            soundPads.put(R.id.drum6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_closehh, 1), R.raw.hiphop_closehh, R.id.drum6));

            soundPads.put(R.id.drum7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_crash_cymabl, 1), R.raw.hiphop_crash_cymabl, R.id.drum7));
            soundPads.put(R.id.drum8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_ride, 1), R.raw.hiphop_ride, R.id.drum8));
            soundPads.put(R.id.drum9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_openhh, 1), R.raw.hiphop_openhh, R.id.drum9));
            soundPads.put(R.id.drum10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_cabasa, 1), R.raw.hiphop_cabasa, R.id.drum10));

            soundPads.put(R.id.drum11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_clap, 1), R.raw.hiphop_clap, R.id.drum11));
            soundPads.put(R.id.drum12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_cowbell, 1), R.raw.hiphop_cowbell, R.id.drum12));


            soundPads.put(R.id.stn1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_kick, 1), R.raw.hiphop_kick, R.id.stn1));
            soundPads.put(R.id.stn2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_snare, 1), R.raw.hiphop_snare, R.id.stn2));
            soundPads.put(R.id.stn3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_tom1, 1), R.raw.hiphop_tom1, R.id.stn3));
            soundPads.put(R.id.stn4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_tom2, 1), R.raw.hiphop_tom2, R.id.stn4));
            soundPads.put(R.id.stn5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_tom3, 1), R.raw.hiphop_tom3, R.id.stn5));
            soundPads.put(R.id.stn6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_closehh, 1), R.raw.hiphop_closehh, R.id.stn6));

            soundPads.put(R.id.stn7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_crash_cymabl, 1), R.raw.hiphop_crash_cymabl, R.id.stn7));
            soundPads.put(R.id.stn8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_ride, 1), R.raw.hiphop_ride, R.id.stn8));
            soundPads.put(R.id.stn9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_openhh, 1), R.raw.hiphop_openhh, R.id.stn9));
            soundPads.put(R.id.stn10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_cabasa, 1), R.raw.hiphop_cabasa, R.id.stn10));

            soundPads.put(R.id.stn11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_clap, 1), R.raw.hiphop_clap, R.id.stn11));
            soundPads.put(R.id.stn12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.hiphop_cowbell, 1), R.raw.hiphop_cowbell, R.id.stn12));
        }

        else if (kit == 4) {
            // Kit 4 uses the same layout and order with the percussion_ resources.
            soundPads.put(R.id.drum1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_kick, 1), R.raw.percussion_kick, R.id.drum1));
            soundPads.put(R.id.drum2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_snare, 1), R.raw.percussion_snare, R.id.drum2));
            soundPads.put(R.id.drum3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_tom1, 1), R.raw.percussion_tom1, R.id.drum3));
            soundPads.put(R.id.drum4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_tom2, 1), R.raw.percussion_tom2, R.id.drum4));
            soundPads.put(R.id.drum5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_tom3, 1), R.raw.percussion_tom3, R.id.drum5));
            soundPads.put(R.id.drum6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_closehh, 1), R.raw.percussion_closehh, R.id.drum6));

            soundPads.put(R.id.drum7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_crash_cymbal, 1), R.raw.percussion_crash_cymbal, R.id.drum7));
            soundPads.put(R.id.drum8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_ride, 1), R.raw.percussion_ride, R.id.drum8));
            soundPads.put(R.id.drum9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_openhh, 1), R.raw.percussion_openhh, R.id.drum9));
            soundPads.put(R.id.drum10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_cabasa, 1), R.raw.percussion_cabasa, R.id.drum10));

            soundPads.put(R.id.drum11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_clap, 1), R.raw.percussion_clap, R.id.drum11));
            soundPads.put(R.id.drum12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_cowbell, 1), R.raw.percussion_cowbell, R.id.drum12));


            soundPads.put(R.id.stn1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_kick, 1), R.raw.percussion_kick, R.id.stn1));
            soundPads.put(R.id.stn2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_snare, 1), R.raw.percussion_snare, R.id.stn2));
            soundPads.put(R.id.stn3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_tom1, 1), R.raw.percussion_tom1, R.id.stn3));
            soundPads.put(R.id.stn4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_tom2, 1), R.raw.percussion_tom2, R.id.stn4));
            soundPads.put(R.id.stn5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_tom3, 1), R.raw.percussion_tom3, R.id.stn5));
            soundPads.put(R.id.stn6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_closehh, 1), R.raw.percussion_closehh, R.id.stn6));

            soundPads.put(R.id.stn7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_crash_cymbal, 1), R.raw.percussion_crash_cymbal, R.id.stn7));
            soundPads.put(R.id.stn8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_ride, 1), R.raw.percussion_ride, R.id.stn8));
            soundPads.put(R.id.stn9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_openhh, 1), R.raw.percussion_openhh, R.id.stn9));
            soundPads.put(R.id.stn10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_cabasa, 1), R.raw.percussion_cabasa, R.id.stn10));

            soundPads.put(R.id.stn11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_clap, 1), R.raw.percussion_clap, R.id.stn11));
            soundPads.put(R.id.stn12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.percussion_cowbell, 1), R.raw.percussion_cowbell, R.id.stn12));
        }


        else if (kit == 5) {
            // Kit 5 uses the same layout and order with the rock_ resources.
            soundPads.put(R.id.drum1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_kick, 1), R.raw.rock_kick, R.id.drum1));
            soundPads.put(R.id.drum2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_snare, 1), R.raw.rock_snare, R.id.drum2));
            soundPads.put(R.id.drum3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_tom1, 1), R.raw.rock_tom1, R.id.drum3));
            soundPads.put(R.id.drum4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_tom2, 1), R.raw.rock_tom2, R.id.drum4));
            soundPads.put(R.id.drum5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_tom3, 1), R.raw.rock_tom3, R.id.drum5));
            soundPads.put(R.id.drum6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_closehh, 1), R.raw.rock_closehh, R.id.drum6));

            soundPads.put(R.id.drum7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_crash_cymbal, 1), R.raw.rock_crash_cymbal, R.id.drum7));
            soundPads.put(R.id.drum8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_ride, 1), R.raw.rock_ride, R.id.drum8));
            soundPads.put(R.id.drum9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_openhh, 1), R.raw.rock_openhh, R.id.drum9));
            soundPads.put(R.id.drum10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_cabasa, 1), R.raw.rock_cabasa, R.id.drum10));

            soundPads.put(R.id.drum11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_clap, 1), R.raw.rock_clap, R.id.drum11));
            soundPads.put(R.id.drum12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_cowbell, 1), R.raw.rock_cowbell, R.id.drum12));


            soundPads.put(R.id.stn1, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_kick, 1), R.raw.rock_kick, R.id.stn1));
            soundPads.put(R.id.stn2, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_snare, 1), R.raw.rock_snare, R.id.stn2));
            soundPads.put(R.id.stn3, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_tom1, 1), R.raw.rock_tom1, R.id.stn3));
            soundPads.put(R.id.stn4, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_tom2, 1), R.raw.rock_tom2, R.id.stn4));
            soundPads.put(R.id.stn5, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_tom3, 1), R.raw.rock_tom3, R.id.stn5));
            soundPads.put(R.id.stn6, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_closehh, 1), R.raw.rock_closehh, R.id.stn6));

            soundPads.put(R.id.stn7, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_crash_cymbal, 1), R.raw.rock_crash_cymbal, R.id.stn7));
            soundPads.put(R.id.stn8, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_ride, 1), R.raw.rock_ride, R.id.stn8));
            soundPads.put(R.id.stn9, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_openhh, 1), R.raw.rock_openhh, R.id.stn9));
            soundPads.put(R.id.stn10, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_cabasa, 1), R.raw.rock_cabasa, R.id.stn10));

            soundPads.put(R.id.stn11, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_clap, 1), R.raw.rock_clap, R.id.stn11));
            soundPads.put(R.id.stn12, new SoundPad(PadType.TYPE_BLACK, soundPool.load(context, R.raw.rock_cowbell, 1), R.raw.rock_cowbell, R.id.stn12));
        }


        // Reached for every kit value, including values that matched no branch, so isLoaded can be
        // true while hasKit is false.
        loaded = true;
        // Logged once the load calls are queued, which can be before any sample is decoded.
        LogUtils.log("ElectronicMusicPads:init() end");
    }


    /**
     * padViewId must be a key that loadKit put in the map, because the pad it looks up is used
     * directly. Before ready is true no sound plays, but the hit is still recorded. It then
     * carries whatever stream id the pad already held, for example -1 after stopRecording.
     */
    public void triggerPad(int padViewId) {
        SoundPad pad = soundPads.get(padViewId);

        // play gets full left and right volume, priority 0, loop 0 (play once) and rate 1.0. When
        // play fails, for example on a sample still loading, it returns 0, and that 0 is stored as
        // the stream id.
        if (ready) {
            // The stream id that play() returns is kept, so stopRecording can stop this stream.
            pad.setStreamId(soundPool.play(pad.getIndex(), 1.0f, 1.0f, 0, 0, 1.0f));
        }
        // The hit holds the resource id, stream id, wall-clock start time in milliseconds, a
        // looping flag that is true only when the pad's loop value is -1, and the pad volume.
        // pruneOldHits compares against the start time.
        AudioSource hit = new AudioSource(pad.getResourceId(), pad.getStreamId(), System.currentTimeMillis(), pad.getLoop() == -1, pad.getVolume());
        addHit(hit);
    }

    /**
     * Frees the pool's samples and streams and drops the singleton reference. This object still
     * points at the released pool, so playback again needs a new getInstance call followed by
     * loadKit.
     */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
        }
        instance = null;
    }

    /**
     * Pruning first keeps only looping hits and recent one-shot hits. For example, at now = 20000
     * a hit from 11000 (9000 ms old) is dropped and one from 13000 (7000 ms old) is kept. The
     * pendingHits list object is passed with the start time, and recorder becomes non-null, which
     * sends later hits to addTask.
     */
    public void startRecording() {
        pruneOldHits();
        recorder = new TrackMixer(System.currentTimeMillis(), pendingHits);
    }

    /**
     * Stops every pad's stream whether or not a recording is running, and sets each stored stream
     * id to -1. The buffer is cleared after the streams stop. With no recorder the listener gets
     * onFailure; otherwise the mixer is moved to the stop time with the listener. The recorder is
     * kept here, so finishRecording or discardRecording must follow.
     */
    public void stopRecording(TrackMixer.ResultListener resultListener) {
        for (SoundPad soundPad: soundPads.values()) {
            soundPool.stop(soundPad.getStreamId());
            soundPad.setStreamId(-1);
        }
        pendingHits.clear();
        long stopTime = System.currentTimeMillis();
        if (recorder == null) {
            resultListener.onFailure();
        } else {
            recorder.seekTo(stopTime, resultListener);
        }
    }

    /**
     * Needs the recorder created by startRecording, since it is used directly; the expected order
     * is startRecording, stopRecording, then this. After the save is handed to the mixer the
     * reference is dropped, so new hits go back to pendingHits.
     */
    public void finishRecording(TrackMixer.SaveCallback callback, String fileName, boolean hasFadeOut) {
        recorder.saveAudio(callback, fileName, hasFadeOut);
        recorder = null;
    }

    /**
     * With no recorder there is no temp file to delete. Either way recorder ends up null, so later
     * hits are buffered again.
     */
    public void discardRecording() {
        if (recorder != null) {
            recorder.deleteTempFile();
        }
        recorder = null;
    }

    /**
     * Creates the single instance lazily. The synchronized lock means two threads calling at once
     * get the same object. No kit is loaded here.
     */
    synchronized public static PadSoundPlayer getInstance() {
        if (instance == null) {
            instance = new PadSoundPlayer();
        }

        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * When not recording, the hit is buffered. Adding a non-looping hit triggers a prune, so old
     * one-shot hits are dropped each time a new one arrives, while looping hits neither trigger
     * pruning nor get pruned. While recording, hits go straight to the mixer and pendingHits is
     * left as it is.
     */
    private void addHit(AudioSource hit) {
        if (recorder == null) {
            pendingHits.add(hit);
            if (!hit.isLooping()) {
                pruneOldHits();
            }
        } else {
            recorder.addTask(hit);
        }
    }

    // Drops non-looping hits that are older than eight seconds
    private void pruneOldHits() {
        // Matches are gathered first and removed after the loop, because removing from the list
        // inside the for-each would throw ConcurrentModificationException.
        List<AudioSource> toRemove = new ArrayList<>();
        for (AudioSource hit : pendingHits) {
            // The test is strictly greater than 8000. A hit started at 1000 is kept when the clock
            // reads 9000 (exactly 8000) and dropped at 9001. The clock is read again for each hit.
            if (!hit.isLooping() && System.currentTimeMillis() - hit.getStartTime() > 8000) {
                toRemove.add(hit);
            }
        }
        pendingHits.removeAll(toRemove);
    }

    /**
     * True once a pool exists and at least one pad is mapped, and that is what stops loadKit from
     * running again on this instance.
     */
    public boolean hasKit() {
        return soundPads != null && soundPool != null && soundPads.size() > 0;
    }
}
