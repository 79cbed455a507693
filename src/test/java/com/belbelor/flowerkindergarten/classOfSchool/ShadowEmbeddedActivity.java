package com.belbelor.flowerkindergarten.classOfSchool;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part (generic; belongs with the shadows in com.belbelor.host): Robolectric's ShadowActivity answers
 * getParent() with its own field, so an activity embedded by an ActivityGroup (LocalActivityManager) gets null
 * although the framework set its parent. This gives back the parent the framework set.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity p = super.getParent();
		return p != null ? p : (Activity) ReflectionHelpers.getField(real, "mParent");
	}
}
