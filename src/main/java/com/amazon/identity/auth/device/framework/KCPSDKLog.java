/*
 * Forwards SDK log messages to MAPLog, choosing a tag by log type and a MAPLog method by level.
 * While filtering is on, PII messages always go out at debug level, whatever level was requested.
 */
package com.amazon.identity.auth.device.framework;

import com.DraroRa.Identity.Common.ILogOutput;
import com.DraroRa.Identity.Common.LogType;
import com.DraroRa.Identity.Common.SdkLogLevel;
import com.amazon.identity.auth.device.utils.MAPLog;

public class KCPSDKLog extends ILogOutput
{
    private static final String TAG = KCPSDKLog.class.getName();
    /**
     * The class tag with a [PII] suffix, so PII-type messages can be told apart in output.
     */
    private static final String PII_TAG = TAG + "[PII]";
    /**
     * Starts true, so a new instance filters PII until setShouldFilterPII(false) is called.
     */
    private boolean mFilterPII = true;

    @Override
    public void printOutput(final String message, final SdkLogLevel logLevel, final LogType logType)
    {
        String tag;

        if (logType == LogType.PIILogType)
        {
            tag = PII_TAG;

        }
        else
        {
            tag = TAG;
        }

        // With filtering on, a PII message logged at error level still goes through MAPLog.d.
        if (logType == LogType.PIILogType && mFilterPII)
        {
            MAPLog.d(tag, message);
        }
        else
        {
            // A level matched by none of the four cases logs nothing.
            switch(logLevel)
            {
                case SdkLogLevelDebug:
                    MAPLog.d(tag, message);
                    break;
                case SdkLogLevelInfo:
                    MAPLog.i(tag, message);
                    break;
                case SdkLogLevelWarn:
                    MAPLog.w(tag, message);
                    break;
                case SdkLogLevelError:
                    MAPLog.e(tag, message);
                    break;
            }
        }
    }

    /**
     * Disables or enables the filtering of PII
     */
    public void setShouldFilterPII(final boolean shouldFilter)
    {
        mFilterPII = shouldFilter;
    }

    /**
     * Determines whether PII is being filtered or not.
     * PII filtering is ON by default unless explicitly disabled.
     */
    public boolean getShouldFilterPII()
    {
        return mFilterPII;
    }
}
