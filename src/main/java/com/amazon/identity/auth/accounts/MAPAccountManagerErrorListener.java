/*
 * Declares two callback methods that each receive a result Bundle.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;

public interface MAPAccountManagerErrorListener {
    void onAuthError(Bundle result);

    void onForceUpdate(Bundle result);
}
