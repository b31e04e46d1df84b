package com.telranor.sso.logic.models;

/**
 * Gson model of the Firebase Cloud Messaging token.
 */
public class FCMToken {
}
