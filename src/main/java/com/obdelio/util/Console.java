package com.obdelio.util;

/**
 * Receives the messages of a task. The order of the message types matters: a
 * type whose ordinal is greater than a given level is more verbose.
 */
public interface Console
{
    /**
     * Verbosity filters compare ordinals, so adding or reordering constants changes which messages
     * pass a given level.
     */
    public enum MessageType
    {
        ERROR,
        WARNING,
        INFO,
        VERBOSE,
        DEBUG
    }

    void showMessage(String message, MessageType type);
}
