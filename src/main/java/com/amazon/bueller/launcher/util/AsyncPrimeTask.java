/*
 * An abstract AsyncTask base that takes no input or progress and returns a Boolean, giving
 * subclasses two shared identifier constants.
 */
package com.amazon.bueller.launcher.util;

import android.os.AsyncTask;

public abstract class AsyncPrimeTask extends AsyncTask<Void, Void, Boolean> {
    protected static final String DEVICE_TYPE = "DEVICE_TYPE_PLACEHOLDER";
    protected static final String MARKETPLACE = "ATVPDKIKX0DER";
}
