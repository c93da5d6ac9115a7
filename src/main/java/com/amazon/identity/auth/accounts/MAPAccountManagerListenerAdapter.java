/*
 * Lets one Callback serve as both a listener and a Callback. Each method forwards its Bundle to
 * the wrapped Callback: onAuthError, onForceUpdate and onError go to onError, and onComplete and
 * onSuccess go to onSuccess.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;

public final class MAPAccountManagerListenerAdapter implements MAPAccountManagerListener, Callback {
    private final Callback mCallback;

    private MAPAccountManagerListenerAdapter(final Callback cb) {
        mCallback = cb;
    }

    /**
     * An argument that is already an adapter is returned as is rather than wrapped again, so
     * repeated wrap calls do not stack forwarding layers.
     */
    public static MAPAccountManagerListenerAdapter wrap(final Callback maybeAdapter) {
        return maybeAdapter instanceof MAPAccountManagerListenerAdapter ?
            (MAPAccountManagerListenerAdapter) maybeAdapter :
            new MAPAccountManagerListenerAdapter(maybeAdapter);
    }

    @Override
    public void onAuthError(final Bundle result) {
        mCallback.onError(result);
    }

    @Override
    public void onForceUpdate(final Bundle result) {
        mCallback.onError(result);
    }

    @Override
    public void onComplete(final Bundle result) {
        mCallback.onSuccess(result);
    }

    @Override
    public void onSuccess(final Bundle result) {
        mCallback.onSuccess(result);
    }

    @Override
    public void onError(final Bundle result) {
        mCallback.onError(result);
    }
}
