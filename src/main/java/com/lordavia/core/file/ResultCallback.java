/*
 * Receives the boolean outcome of a single operation.
 */
package com.lordavia.core.file;

public interface ResultCallback {
    void onResult(boolean result);
}
