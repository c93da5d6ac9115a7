package com.DraroRa.Identity.Common;

/**
 * This class is used to output logging messages.
 * It allows the application using the SDK to control how logging is handled.
 *
 * By default, all log messages will be no-ops. The application using the SDK can set the log level
 * for which messages should be shown. The application can also set the mechanism for logging output.
 */

public final class Log
{
    /**
     * Never null: setLogOutput replaces a null argument with a fresh DefaultLogOutput, so
     * printLogMessage can call it without a check.
     */
    private static ILogOutput sLogOutput = new DefaultLogOutput();
    /**
     * Starts at SdkLogLevelOff, so nothing is printed until the application raises the level.
     */
    private static SdkLogLevel sLogLevel = SdkLogLevel.SdkLogLevelOff;

    /**
     * Static-only utility; not meant to be instantiated.
     */
    private Log()
    {
    }


    /**
     * Sets the object that the Log class will use to write any logging messages.
     *
     * @param logOutput object conforming to the ILogOutput interface that will be responsible
     * for actually writing the log messages.
     */

    public static void setLogOutput(ILogOutput logOutput)
    {
        if (logOutput != null)
        {
            sLogOutput = logOutput;
        }
        else
        {
            // Passing null resets output to a new default instead of disabling it; raise or lower
            // the level to silence logging.
            sLogOutput = new DefaultLogOutput();
        }
    }


    /**
     * Sets the level at which logging will be enabled.
     *
     * @param logLevel Controls the level at which logging will be enabled.
     */

    public static void setLogLevel(SdkLogLevel logLevel)
    {
        // No null check, unlike setLogOutput.
        sLogLevel = logLevel;
    }


    /**
     * Returns the current log level.
     */

    public static SdkLogLevel getLogLevel()
    {
        return sLogLevel;
    }


    // LOG MESSAGE FUNCTIONS

    /**
     * Logs a message that is likely to be useful for debugging the SDK. Will only produce output
     * if the log level is set to SdkLogLevelDebug.
     *
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void debug(String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelDebug, LogType.NormalLogType, message, args);
    }


    /**
     * Logs a message to help with debugging the SDK. Will only produce output
     * if the log level is set to SdkLogLevelDebug.
     *
     * @param logType Log type to be delivered.
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void debug(LogType logType, String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelDebug, logType, message, args);
    }


    /**
     * Logs a message that is useful for users of the SDK.  Will only produce output
     * if the log level is set to SdkLogLevelInfo or higher.
     *
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void info(String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelInfo, LogType.NormalLogType, message, args);
    }


    /**
     * Logs a message that is useful for users of the SDK.  Will only produce output
     * if the log level is set to SdkLogLevelInfo or higher.
     *
     * @param logType Log type to be delivered.
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void info(LogType logType, String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelInfo, logType, message, args);
    }


    /**
     * Logs a message that is likely to be useful for users of the SDK if they are having trouble.
     * Will only produce output if the log level is set to SdkLogLevelWarn or higher.
     *
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void warn(String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelWarn, LogType.NormalLogType, message, args);
    }


    /**
     * Logs a message that is likely to be useful for users of the SDK if they are having trouble.
     * Will only produce output if the log level is set to SdkLogLevelWarn or higher.
     *
     * @param logType Log type to be delivered.
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void warn(LogType logType, String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelWarn, logType, message, args);
    }


    /**
     * Logs a message that is helpful in determining the cause of a problem.
     *
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void error(String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelError, LogType.NormalLogType, message, args);
    }


    /**
     * Logs a message that is helpful in determining the cause of a problem.
     *
     * @param logType Log type to be delivered.
     * @param message The message to be logged.
     * @param args Optional arguments to be inserted into the message.
     */

    public static void error(LogType logType, String message, Object... args)
    {
        printLogMessage(SdkLogLevel.SdkLogLevelError, logType, message, args);
    }


    // HELPER FUNCTIONS

    private static void printLogMessage(SdkLogLevel logLevel, LogType logType, String message, Object... args)
    {
        String logMessage;

        // The level check comes before formatting, so a suppressed message costs no String.format
        // call and a bad format string only throws when the message would be shown.
        if (shouldShowMessage(logLevel))
        {
            // With no args the message is passed through unformatted, so a literal '%' in it is
            // safe; with any args it must be a valid format string or String.format throws.
            if (args.length > 0)
            {
                logMessage = String.format(message, args);
            }
            else
            {
                // if no args were given, use message as a literal string.
                logMessage = message;
            }

            // The message is handed to whichever output was set last; the log level passed is the
            // message's own level, not the configured threshold.
            sLogOutput.printOutput(logMessage, logLevel, logType);
        }
    }


    private static boolean shouldShowMessage(SdkLogLevel logLevel)
    {
        // The decision rests on the configured level's shouldShowLogWithLevel, so the ordering of
        // levels is defined by SdkLogLevel, not here. A null set through setLogLevel would throw
        // here on the first log call.
        return (sLogLevel.shouldShowLogWithLevel(logLevel));
    }
}
