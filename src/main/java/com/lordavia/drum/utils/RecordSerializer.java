package com.lordavia.drum.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes recorded tunes in the form MainActivity.loadRecord and the demo assets use: an array of
 * {"time": tick, "tunes": [tune, ...]} ordered by tick, each tune as recorded. The empty list that
 * ends a recording is written as "tunes": [].
 */
public class RecordSerializer {

    public static String toJson(Map<Long, List<TuneEvent>> tunes) {
        JSONArray array = new JSONArray();
        try {
            // The TreeMap copy orders entries by tick whatever map was passed in. A null key
            // throws here.
            for (Map.Entry<Long, List<TuneEvent>> entry : new TreeMap<>(tunes).entrySet()) {
                JSONArray tunesArray = new JSONArray();
                for (TuneEvent event : entry.getValue()) {
                    tunesArray.put(event.getTune());
                }
                JSONObject object = new JSONObject();
                // longValue unboxes the key so that put(String, long) is chosen and the tick is
                // written as a number.
                object.put("time", entry.getKey().longValue());
                object.put("tunes", tunesArray);
                array.put(object);
            }
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which a long or an int never is.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }
}
