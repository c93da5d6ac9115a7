/*
 * Implemented by carousel items that fill a mini details view; configureMiniDetails returns false
 * when nothing should be shown.
 */
package com.amazon.bueller.launcher.ui.carousel.minidetails;

import android.view.View;

public interface IMiniDetailsProvider<ViewType extends IMiniDetailsView> {
	boolean configureMiniDetails(ViewType miniDetailsView);
	void onMiniDetailsButtonClick(ViewType miniDetailsView, int buttonIndex, View buttonView);
	void onMiniDetailsFocusChange(ViewType miniDetailsView, int buttonIndex, View buttonView);
	void onMiniDetailsHidden();
}
