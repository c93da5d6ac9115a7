package com.DraroRa.Identity.Common;

/**
 * Writes the messages that {@link Log} lets through. An application gives its own output to
 * Log.setLogOutput; {@link DefaultLogOutput} is used otherwise.
 */
public abstract class ILogOutput
{
    /**
     * Writes one message.
     *
     * @param message The message, already formatted.
     * @param logLevel The level of the message.
     * @param logType Whether the message holds personal information.
     */
    public abstract void printOutput(String message, SdkLogLevel logLevel, LogType logType);
}
