/*
 * Holds the app's custom permission names as string constants, one for cloud-to-device messages
 * and one for receiving maps.
 */
package com.callato.android.ta03496;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.callato.android.ta03496.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.callato.android.ta03496.permission.MAPS_RECEIVE";
    }
}
