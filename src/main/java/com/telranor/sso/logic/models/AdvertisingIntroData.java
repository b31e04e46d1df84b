package com.telranor.sso.logic.models;

/**
 * Gson model of the advertising shown at start.
 */
public class AdvertisingIntroData {
}
