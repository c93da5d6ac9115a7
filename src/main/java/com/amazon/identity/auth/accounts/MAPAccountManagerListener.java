/*
 * Adds a third callback, onComplete, to the two inherited Bundle callbacks.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;

public interface MAPAccountManagerListener extends MAPAccountManagerErrorListener {
    void onComplete(Bundle result);
}
