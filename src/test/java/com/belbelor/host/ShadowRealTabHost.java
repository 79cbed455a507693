package com.belbelor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: puts the framework's own TabHost code back in place of Robolectric's shadow. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
