package com.amazon.bueller.launcher.ui.carousel.minidetails;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The mini details card shown under the selected carousel item; implementers are views.
 */
public interface IMiniDetailsView {

    /**
     * Called once a provider has filled the card in.
     */
    void onConfigured();

    /**
     * @return true if the card took the key
     */
    boolean handleKeyDown(Context context, int keyCode, KeyEvent event,
            IMiniDetailsListener listener);
}
