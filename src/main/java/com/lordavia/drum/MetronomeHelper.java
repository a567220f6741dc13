/*
 * Static front for one metronome shared by the whole app: getController makes it on the first
 * setBpm or start, using the application context, and every later call reuses it.
 */
package com.lordavia.drum;

import com.lordavia.common.MyApp;
import com.lordavia.drum.metronome.MetronomeController;

/**
 * The main screen's metronome toggle: one MetronomeController for the whole app, made on first use.
 */
public class MetronomeHelper {
    private static MetronomeController controller;

    private static MetronomeController getController() {
        if (controller == null) {
            controller = new MetronomeController(MyApp.getAppContext());
        }
        return controller;
    }

    /**
     * Reads the field instead of calling getController, so asking never creates the controller and
     * its sound pool; before first use the answer is false.
     */
    public static boolean isPlaying() {
        return controller != null && controller.isRunning();
    }

    public static void setBpm(int bpm) {
        getController().setBpm(bpm);
    }

    public static void start() {
        getController().start();
    }

    /**
     * Stopping before any setBpm or start has nothing to stop and creates nothing.
     */
    public static void stop() {
        if (controller != null) {
            controller.stop();
        }
    }
}
