/*
 * Stand-in for the sign-in SDK's Callback, the interface through which the SDK's calls give their
 * result Bundle: onSuccess, or onError.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle result);
}
