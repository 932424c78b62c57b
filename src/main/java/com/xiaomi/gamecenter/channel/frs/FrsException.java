package com.xiaomi.gamecenter.channel.frs;

/**
 * Thrown when a file has no APK Signing Block to write a pair into.
 */
public class FrsException extends Exception {
    /**
     * The message names the file that lacks the block.
     */
    public FrsException(String message) {
        super(message);
    }
}
