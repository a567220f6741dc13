/*
 * Builds the app's audio folders and the cache paths of its decoded drum samples. The first two
 * methods place cache folders under the recorderDir storage folder from StorageUtils, and the next
 * two build a fixed tree on external storage. getSamplePath maps a raw sample resource id to a
 * .pcm file name inside the decoded cache folder. Each folder method creates missing folders on
 * every call, so no separate setup call is needed before using them.
 */
package com.lordavia.drum.audio;

import android.content.Context;
import android.os.Environment;

import com.lordavia.core.file.StorageUtils;
import com.lordavia.drum.R;

import java.io.File;

public class AudioStorage {

    /**
     * Returns recorderDir/AudioDecodedCache. getSamplePath calls this for every matching id, so
     * the folder check runs each time a sample path is built.
     */
    public static File getDecodedCacheDir(Context context) {
        File cacheDir = new File(StorageUtils.getStorageDir(context, "recorderDir"), "AudioDecodedCache");
        // mkdir creates only this last folder, so the recorderDir folder from StorageUtils has to
        // exist already. The boolean result of mkdir is not checked, and the File is returned
        // either way.
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * Same pattern as getDecodedCacheDir, with recordTemp as the last folder under recorderDir.
     */
    public static File getRecordTempDir(Context context) {
        File cacheDir = new File(StorageUtils.getStorageDir(context, "recorderDir"), "recordTemp");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * Returns <external storage>/acme/<app_name_common string>/Player, creating each missing level
     * from the top down.
     */
    public static File getRecordDir(Context ctx) {
        Environment.getExternalStorageState();
        File sdDir = Environment.getExternalStorageDirectory();
        File makerDir = new File(sdDir.getAbsoluteFile() + File.separator + "acme");
        // Each level is made before the next because mkdir does not create parents. The two upper
        // levels check only exists, while the last one also requires a directory.
        if (!makerDir.exists()) {
            makerDir.mkdir();
        }
        // The middle folder is named by the app_name_common string resource, read through the
        // Context on every call.
        File appDir = new File(makerDir, ctx.getResources().getString(R.string.app_name_common));
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        File audioDir = new File(appDir, "Player");
        if (!audioDir.exists() || !audioDir.isDirectory()) {
            audioDir.mkdir();
        }
        return audioDir;
    }

    /**
     * Same layout as getRecordDir, but the last folder is Audios.
     */
    public static File getAudiosDir(Context ctx) {
        // Builds the same acme and app-name levels as getRecordDir, so any change to that shared
        // prefix has to be made in both methods.
        Environment.getExternalStorageState();
        File sdDir = Environment.getExternalStorageDirectory();
        File makerDir = new File(sdDir.getAbsoluteFile() + File.separator + "acme");
        if (!makerDir.exists()) {
            makerDir.mkdir();
        }
        File appDir = new File(makerDir, ctx.getResources().getString(R.string.app_name_common));
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        File audioDir = new File(appDir, "Audios");
        if (!audioDir.exists() || !audioDir.isDirectory()) {
            audioDir.mkdir();
        }
        return audioDir;
    }

    /**
     * Path of the decoded PCM cache file for a raw sample resource, or null for an unknown id.
     */
    public static String getSamplePath(int id, Context context) {
        // Each branch compares id with one R.raw constant and returns the decoded cache folder
        // path, a slash, and a file name equal to that resource's entry name plus .pcm. For
        // example, R.raw.drum_kick gives <cache>/drum_kick.pcm, with File.toString supplying the
        // folder path in the concatenation. The branches form five kits of twelve sounds each:
        // drum, dance, hiphop, percussion and rock.
        if (id == R.raw.drum_cabasa) {
            return getDecodedCacheDir(context) + "/" + "drum_cabasa.pcm";
        } else if (id == R.raw.drum_clap) {
            return getDecodedCacheDir(context) + "/" + "drum_clap.pcm";
        } else if (id == R.raw.drum_closehh) {
            return getDecodedCacheDir(context) + "/" + "drum_closehh.pcm";
        } else if (id == R.raw.drum_cowbell) {
            return getDecodedCacheDir(context) + "/" + "drum_cowbell.pcm";
        } else if (id == R.raw.drum_crash) {
            return getDecodedCacheDir(context) + "/" + "drum_crash.pcm";
        } else if (id == R.raw.drum_kick) {
            return getDecodedCacheDir(context) + "/" + "drum_kick.pcm";
        } else if (id == R.raw.drum_openhh) {
            return getDecodedCacheDir(context) + "/" + "drum_openhh.pcm";
        } else if (id == R.raw.drum_ride) {
            return getDecodedCacheDir(context) + "/" + "drum_ride.pcm";
        } else if (id == R.raw.drum_snare) {
            return getDecodedCacheDir(context) + "/" + "drum_snare.pcm";
        } else if (id == R.raw.drum_tom1) {
            return getDecodedCacheDir(context) + "/" + "drum_tom1.pcm";
        } else if (id == R.raw.drum_tom2) {
            return getDecodedCacheDir(context) + "/" + "drum_tom2.pcm";
        } else if (id == R.raw.drum_tom3) {
            return getDecodedCacheDir(context) + "/" + "drum_tom3.pcm";
        }

        else if (id == R.raw.dance_cabasa) {
            // Dance kit. The .pcm names copy the resource entry names exactly as written, so a
            // renamed raw file needs its string changed here too.
            return getDecodedCacheDir(context) + "/" + "dance_cabasa.pcm";
        } else if (id == R.raw.dance_clap) {
            return getDecodedCacheDir(context) + "/" + "dance_clap.pcm";
        } else if (id == R.raw.dance_closehh) {
            return getDecodedCacheDir(context) + "/" + "dance_closehh.pcm";
        } else if (id == R.raw.dance_cowbell) {
            return getDecodedCacheDir(context) + "/" + "dance_cowbell.pcm";
        } else if (id == R.raw.dance_crash_cymbal) {
            return getDecodedCacheDir(context) + "/" + "dance_crash_cymbal.pcm";
        } else if (id == R.raw.dance_kick) {
            return getDecodedCacheDir(context) + "/" + "dance_kick.pcm";
        } else if (id == R.raw.dance_openhh) {
            return getDecodedCacheDir(context) + "/" + "dance_openhh.pcm";
        } else if (id == R.raw.dance_ride) {
            return getDecodedCacheDir(context) + "/" + "dance_ride.pcm";
        } else if (id == R.raw.dance_sanre) {
            return getDecodedCacheDir(context) + "/" + "dance_sanre.pcm";
        } else if (id == R.raw.dance_tom1) {
            return getDecodedCacheDir(context) + "/" + "dance_tom1.pcm";
        } else if (id == R.raw.dance_tom2) {
            return getDecodedCacheDir(context) + "/" + "dance_tom2.pcm";
        } else if (id == R.raw.dance_tom3) {
            return getDecodedCacheDir(context) + "/" + "dance_tom3.pcm";
        }

        else if (id == R.raw.hiphop_cabasa) {
            // Hip-hop kit of twelve ids. Each file name keeps its resource's spelling.
            return getDecodedCacheDir(context) + "/" + "hiphop_cabasa.pcm";
        } else if (id == R.raw.hiphop_clap) {
            return getDecodedCacheDir(context) + "/" + "hiphop_clap.pcm";
        } else if (id == R.raw.hiphop_closehh) {
            return getDecodedCacheDir(context) + "/" + "hiphop_closehh.pcm";
        } else if (id == R.raw.hiphop_cowbell) {
            return getDecodedCacheDir(context) + "/" + "hiphop_cowbell.pcm";
        } else if (id == R.raw.hiphop_crash_cymabl) {
            return getDecodedCacheDir(context) + "/" + "hiphop_crash_cymabl.pcm";
        } else if (id == R.raw.hiphop_kick) {
            return getDecodedCacheDir(context) + "/" + "hiphop_kick.pcm";
        } else if (id == R.raw.hiphop_openhh) {
            return getDecodedCacheDir(context) + "/" + "hiphop_openhh.pcm";
        } else if (id == R.raw.hiphop_ride) {
            return getDecodedCacheDir(context) + "/" + "hiphop_ride.pcm";
        } else if (id == R.raw.hiphop_snare) {
            return getDecodedCacheDir(context) + "/" + "hiphop_snare.pcm";
        } else if (id == R.raw.hiphop_tom1) {
            return getDecodedCacheDir(context) + "/" + "hiphop_tom1.pcm";
        } else if (id == R.raw.hiphop_tom2) {
            return getDecodedCacheDir(context) + "/" + "hiphop_tom2.pcm";
        } else if (id == R.raw.hiphop_tom3) {
            return getDecodedCacheDir(context) + "/" + "hiphop_tom3.pcm";
        }

        else if (id == R.raw.percussion_cabasa) {
            // Percussion kit, with the same twelve sound slots as the other kits.
            return getDecodedCacheDir(context) + "/" + "percussion_cabasa.pcm";
        } else if (id == R.raw.percussion_clap) {
            return getDecodedCacheDir(context) + "/" + "percussion_clap.pcm";
        } else if (id == R.raw.percussion_closehh) {
            return getDecodedCacheDir(context) + "/" + "percussion_closehh.pcm";
        } else if (id == R.raw.percussion_cowbell) {
            return getDecodedCacheDir(context) + "/" + "percussion_cowbell.pcm";
        } else if (id == R.raw.percussion_crash_cymbal) {
            return getDecodedCacheDir(context) + "/" + "percussion_crash_cymbal.pcm";
        } else if (id == R.raw.percussion_kick) {
            return getDecodedCacheDir(context) + "/" + "percussion_kick.pcm";
        } else if (id == R.raw.percussion_openhh) {
            return getDecodedCacheDir(context) + "/" + "percussion_openhh.pcm";
        } else if (id == R.raw.percussion_ride) {
            return getDecodedCacheDir(context) + "/" + "percussion_ride.pcm";
        } else if (id == R.raw.percussion_snare) {
            return getDecodedCacheDir(context) + "/" + "percussion_snare.pcm";
        } else if (id == R.raw.percussion_tom1) {
            return getDecodedCacheDir(context) + "/" + "percussion_tom1.pcm";
        } else if (id == R.raw.percussion_tom2) {
            return getDecodedCacheDir(context) + "/" + "percussion_tom2.pcm";
        } else if (id == R.raw.percussion_tom3) {
            return getDecodedCacheDir(context) + "/" + "percussion_tom3.pcm";
        }

        else if (id == R.raw.rock_cabasa) {
            // Rock kit, the last group. An id found in none of the five groups falls through to
            // null.
            return getDecodedCacheDir(context) + "/" + "rock_cabasa.pcm";
        } else if (id == R.raw.rock_clap) {
            return getDecodedCacheDir(context) + "/" + "rock_clap.pcm";
        } else if (id == R.raw.rock_closehh) {
            return getDecodedCacheDir(context) + "/" + "rock_closehh.pcm";
        } else if (id == R.raw.rock_cowbell) {
            return getDecodedCacheDir(context) + "/" + "rock_cowbell.pcm";
        } else if (id == R.raw.rock_crash_cymbal) {
            return getDecodedCacheDir(context) + "/" + "rock_crash_cymbal.pcm";
        } else if (id == R.raw.rock_kick) {
            return getDecodedCacheDir(context) + "/" + "rock_kick.pcm";
        } else if (id == R.raw.rock_openhh) {
            return getDecodedCacheDir(context) + "/" + "rock_openhh.pcm";
        } else if (id == R.raw.rock_ride) {
            return getDecodedCacheDir(context) + "/" + "rock_ride.pcm";
        } else if (id == R.raw.rock_snare) {
            return getDecodedCacheDir(context) + "/" + "rock_snare.pcm";
        } else if (id == R.raw.rock_tom1) {
            return getDecodedCacheDir(context) + "/" + "rock_tom1.pcm";
        } else if (id == R.raw.rock_tom2) {
            return getDecodedCacheDir(context) + "/" + "rock_tom2.pcm";
        } else if (id == R.raw.rock_tom3) {
            return getDecodedCacheDir(context) + "/" + "rock_tom3.pcm";
        }

        // Any unmatched id returns null, so callers must check the result before opening a file.
        // No branch creates or checks the .pcm file itself; only the folder is ensured.
        return null;
    }
}
