/*
 * Declares permission name strings as constants in a nested class, shaped like Android's
 * Manifest.permission.
 */
package com.obberex.mhc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obberex.mhc.gcm.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.obberex.mhc.googlemaps.permission.MAPS_RECEIVE";
    }
}
