package com.belbelor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host part: the framework's own TabSpec, so tab content starts. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
