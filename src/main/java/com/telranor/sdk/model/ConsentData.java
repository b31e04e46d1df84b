package com.telranor.sdk.model;

/**
 * Gson model of the user's GDPR consent.
 */
public class ConsentData {
}
