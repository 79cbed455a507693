package com.belbelor.flowerkindergarten.personal;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part (generic, for the lead): Robolectric's ShadowActivity answers getParent() from its own field, so an
 * activity started by an ActivityGroup's LocalActivityManager sees no parent. This gives the framework's mParent back.
 */
@Implements(Activity.class)
public class ShadowGroupChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity p = super.getParent();
		return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
