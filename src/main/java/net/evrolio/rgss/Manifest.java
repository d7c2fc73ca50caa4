/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.evrolio.rgss;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.evrolio.rgss.permission.C2D_MESSAGE";
    }
}
