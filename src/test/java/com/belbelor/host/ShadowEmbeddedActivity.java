/*
 * Robolectric shadow for Activity.getParent. It returns the shadow's own answer when there is one,
 * and otherwise reads the framework's mParent field, which holds the group for an embedded
 * activity.
 */
package com.belbelor.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host part: an activity embedded by an ActivityGroup gets its real parent (Robolectric's shadow keeps its own). */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
