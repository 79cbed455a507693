/*
 * Shadows the SDK sandbox check that LocalActivityManager makes, so every intent counts as an
 * ordinary activity intent and the embedded tab activities can start.
 */
package com.belbelor.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: LocalActivityManager on SDK 35 asks the SDK sandbox, which Robolectric cannot answer. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
