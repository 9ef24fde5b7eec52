/*
 * Holds the app's permission name as a string constant.
 */
package com.mellatix.mp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mellatix.mp.permission.C2D_MESSAGE";
    }
}
