package com.braderel.coreplayer;

/**
 * Settings of the core that the hosting application may set.
 */
public class ConfigApp {
    /**
     * The version name shown for the player; when null, the core's own resource is used.
     */
    public static String sVersionName;
}
