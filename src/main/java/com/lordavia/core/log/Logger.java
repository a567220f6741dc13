/*
 * A lazily created single logger whose screen and event methods do nothing.
 */
package com.lordavia.core.log;

public class Logger {

    private static Logger instance = null;

    private Logger() {
    }


    /**
     * synchronized so concurrent first calls still create just one instance.
     */
    public static final synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void logScreen(String screenName) {
        // No-op.
    }

    public void logEvent(String category, String action, String label) {
        // No-op.
    }
}
