/*
 * Holds the app's push-message permission name as a compile-time string constant.
 */
package com.tordara.yey;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.tordara.yey.permission.JPUSH_MESSAGE";
    }
}
