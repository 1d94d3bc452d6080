package com.obdelio.util;

/**
 * Follows the progress of a task. A method returning false asks the task to
 * stop.
 */
public interface ProgressMonitor
{
    void start();

    /**
     * Returning false asks the task to stop.
     */
    boolean message(String message, Console.MessageType type);

    /**
     * @param total the number of steps; a value &lt;= 0 means unknown
     */
    boolean stepCount(int total);

    /**
     * @param step the index of the step about to be executed
     */
    boolean step(int step);

    void stop();
}
