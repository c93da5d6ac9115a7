/*
 * Receives focus entering, focus leaving and button clicks from a mini details view, each with the
 * button's index and view.
 */
package com.amazon.bueller.launcher.ui.carousel.minidetails;

import android.view.View;

public interface IMiniDetailsListener {
	public void onEnterMiniDetails(View miniDetailsView, int buttonIndex, View buttonView);
	public void onLeaveMiniDetails(View miniDetailsView, int buttonIndex, View buttonView);
	public void onMiniDetailsItemClicked(View miniDetailsView, int buttonIndex, View buttonView);
}
