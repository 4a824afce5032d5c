/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.pridatra.ibus;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pridatra.ibus.permission.JPUSH_MESSAGE";
    }
}
