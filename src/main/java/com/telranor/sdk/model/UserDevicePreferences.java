package com.telranor.sdk.model;

/**
 * Gson model of the device's preferences of the user.
 */
public class UserDevicePreferences {
}
