package com.lordavia.drum.audio.pcm.error;

/**
 * Thrown when a sample cannot be turned into the PCM format that was asked for.
 */
public class PcmConversionException extends Exception {

    public PcmConversionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so the read or write error stays in the stack
     * trace.
     */
    public PcmConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
