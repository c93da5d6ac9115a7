package com.DraroRa.Identity.Common;

/**
 * The output {@link Log} uses unless the application sets another: writes each message to
 * android.util.Log at the message's level.
 */
public class DefaultLogOutput extends ILogOutput
{
    private static final String TAG = DefaultLogOutput.class.getName();

    @Override
    public void printOutput(String message, SdkLogLevel logLevel, LogType logType)
    {
        switch (logLevel)
        {
            case SdkLogLevelDebug:
                android.util.Log.d(TAG, message);
                break;
            case SdkLogLevelInfo:
                android.util.Log.i(TAG, message);
                break;
            case SdkLogLevelWarn:
                android.util.Log.w(TAG, message);
                break;
            case SdkLogLevelError:
                android.util.Log.e(TAG, message);
                break;
            default:
                break;
        }
    }
}
