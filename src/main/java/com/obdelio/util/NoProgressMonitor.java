package com.obdelio.util;

/**
 * A ProgressMonitor which ignores everything and never asks to stop.
 */
public class NoProgressMonitor implements ProgressMonitor
{
    /**
     * Subclasses override only what they need. Returning true means carry on.
     */
    public void start()
    {}

    public boolean message(String message, Console.MessageType type)
    {
        return true;
    }

    public boolean stepCount(int total)
    {
        return true;
    }

    public boolean step(int step)
    {
        return true;
    }

    public void stop()
    {}
}
