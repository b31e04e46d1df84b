package com.telranor.sso.logic.models;

/**
 * Gson model of the locale chosen in the application.
 */
public class AppLocale {
}
