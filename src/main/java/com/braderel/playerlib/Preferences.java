/*
 * Groups package-visible static string names and one integer default used across the player
 * library; none of the fields is final, so any class in this package can reassign them.
 */
package com.braderel.playerlib;

public class Preferences {
    static String EVENTS_DATA_KEY="events";

    static String DURATION_TIME_MS_KEY="durationTimeMs";
    static String IS_PERMANENT_DURATION_SELECTED_KEY ="isPermanentDUrationSelected";
    /**
     * Default duration of 200, in milliseconds as the field name states.
     */
    static int DURATION_TIME_MS_DEFAULT_VALUE_MS = 200;

    static String SHAPE_SELECTED_COLOR_KEY = "shapeSelectedColor";
    static String SHAPE_SELECTED_WIDTH_KEY = "shapeSelectedWidth";
    static String SHAPE_SELECTED_MODE_KEY = "shapeSelectMode";

    static String SELECTED_SHAPE_KEY = "selectedShape";

    /**
     * Names for the user email and password entries.
     */
    static String VS_USER_EMAIL_KEY = "vsUserEmail";
    static String  VS_USER_PASSWORD_KEY = "vsUserPassword";

    static String PUSH_NOTIF_WELCOME_TITLE_KEY = "pushNotifWelcomeTitle";
    static String PUSH_NOTIF_WELCOME_MESSAGE_KEY = "pushNotifWelcomeMessage";
    static String PUSH_NOTIF_MESSAGE_KEY = "pushNotifMessage";

    static String DEVICE_TOKEN_KEY = "deviceToken";
}
