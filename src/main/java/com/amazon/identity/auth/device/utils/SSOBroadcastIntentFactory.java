/*
 * Builds Intents for SSO broadcasts, each flagged so it also reaches packages that are in the
 * stopped state.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Intent;

//Create Intent object which used for broadcast SSO intent.
public final class SSOBroadcastIntentFactory {

	private SSOBroadcastIntentFactory() {
	}

	public static Intent createIntent(String intentAction) {
		Intent intent = createIntent();
		intent.setAction(intentAction);
		return intent;
	}

	public static Intent createIntent() {
		Intent intent = new Intent();
		// setFlags replaces every flag, so the one-argument overload sets its action only after
		// this.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		return intent;
	}
}
