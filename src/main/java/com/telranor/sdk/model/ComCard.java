package com.telranor.sdk.model;

/**
 * Gson model of a communication card.
 */
public class ComCard {
}
