/*
 * Records preference clicks and changes as timestamped lines in rotating files on external
 * storage, but only after setEnabled(true). Each write captures the current time on the calling
 * thread and hands it to an AsyncTask, whose background work creates the shared static logger on
 * first use and then logs a record stamped with that time.
 */
package com.amazon.device.settings;

import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Writes a log of preference changes and clicks to files when enabled.
 */
public class SettingsLogger {

    public static final String TAG = SettingsLogger.class.getSimpleName();

    /**
     * FileHandler rotates across this many files, each capped at FILE_SIZE_BYTES (1024 * 1024 =
     * 1,048,576 bytes); the %g in LOG_NAME becomes generation 0 or 1.
     */
    private static final int NUM_FILES = 2;
    private static final int FILE_SIZE_BYTES = 1024 * 1024;
    private static final String LOG_NAME = "settingslog.%g.txt";
    private static Logger sLogger;

    private static boolean sEnabled = false;

    private static void init() throws IOException {
        // The true argument appends to existing files instead of truncating them when the logger
        // is created.
        FileHandler fileHandler = new FileHandler(
                new File(Environment.getExternalStorageDirectory(), LOG_NAME).getPath(),
                FILE_SIZE_BYTES, NUM_FILES, true);
        fileHandler.setFormatter(new SettingsLogFormatter());
        sLogger = Logger.getLogger(TAG);
        sLogger.addHandler(fileHandler);
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void logChange(Preference pref, Object newValue) {
        writeLog(pref.getTitle() + " changed to " + newValue);
    }

    public static void logClick(Preference pref) {
        // The switch state is read when the click is reported, so a switch titled "Wi-Fi" yields
        // "Wi-Fi checked" or "Wi-Fi unchecked".
        if (pref instanceof SwitchPreference) {
            writeLog(pref.getTitle()
                    + (( (SwitchPreference) pref).isChecked() ? " " : " un") + "checked");
        } else {
            writeLog(pref.getTitle() + " clicked");
        }
    }

    private static void writeLog(final String message) {
        if (sEnabled) {
            new AsyncTask<Long, Void, Void>() {
                @Override
                protected Void doInBackground(Long... params) {
                    if (sLogger == null) {
                        try {
                            // If init throws, sLogger stays null, so the next message tries to
                            // create the logger again.
                            init();
                        } catch (IOException e) {
                            Log.e(TAG, "Unable to create logger: " + e);
                            return null;
                        }
                    }
                    LogRecord record = new LogRecord(Level.INFO, message);
                    // This stamps the record with the time of the call rather than the time the
                    // background task runs.
                    record.setMillis(params[0]);
                    sLogger.log(record);
                    return null;
                }
            }.execute(System.currentTimeMillis());
        }
    }

    private static class SettingsLogFormatter extends SimpleFormatter {
        @Override
        public String format(LogRecord record) {
            // Each record becomes one line: the Date string, " - ", then the message.
            return (new Date(record.getMillis())).toString() + " - " + record.getMessage() + "\n";
        }
    }

}
