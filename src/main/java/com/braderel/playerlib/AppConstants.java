/*
 * Holds shared constants: three mouse-event message codes and two base addresses for event
 * services, all static and final, so callers read them without an instance.
 */
package com.braderel.playerlib;

public final class AppConstants {

    // Mouse/touch events
    public static final long WM_MOUSEMOVE = 0x0200;
    public static final long WM_LBUTTONDOWN = 0x0201;
    public static final long WM_LBUTTONUP = 0x0202;

    // Urls
    public static final String vogoSportUrl = "https://events.sportstream.example";
    public static final String vogoScopeUrl = "https://events.scopestream.example";

}
