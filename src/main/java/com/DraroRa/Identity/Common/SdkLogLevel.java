package com.DraroRa.Identity.Common;

/**
 * The levels of the SDK's log messages, from the most detailed to the most severe. Set as the
 * log level, a level shows the messages of its own level and above; SdkLogLevelOff shows none.
 */
public enum SdkLogLevel
{
    SdkLogLevelDebug,
    SdkLogLevelInfo,
    SdkLogLevelWarn,
    SdkLogLevelError,
    SdkLogLevelOff;

    /**
     * Whether a message of the given level is shown when this is the log level.
     *
     * @param messageLevel The level of the message.
     */
    public boolean shouldShowLogWithLevel(SdkLogLevel messageLevel)
    {
        return this != SdkLogLevelOff && messageLevel.ordinal() >= ordinal();
    }
}
