package com.DraroRa.Identity.Common;

/**
 * Tells ordinary log messages from those that hold personally identifiable information.
 */
public enum LogType
{
    NormalLogType,
    PIILogType
}
