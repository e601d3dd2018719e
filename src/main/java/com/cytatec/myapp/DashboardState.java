package com.cytatec.myapp;

/**
 * Dashboard state shared by every dashboard; a launch from a tile resets it.
 */
public class DashboardState {
    /**
     * Static, so there is one value for the whole process, not one per screen.
     */
    public static boolean enabled;
    public static int count;
}
