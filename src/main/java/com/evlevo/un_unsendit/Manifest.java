/*
 * Holds the permission name string as a nested constant.
 */
package com.evlevo.un_unsendit;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.evlevo.un_unsendit.permission.C2D_MESSAGE";
    }
}
