package com.telranor.sso.logic.models;

/**
 * Gson model of the user's notification choices.
 */
public class NotificationsPreferences {
}
