/*
 * Holds communication cards by string key for Gson; the LinkedHashMap keeps their insertion order,
 * and the constructor stores the map it is given.
 */
package com.telranor.sso.logic.models;

import com.telranor.sdk.model.ComCard;

import java.util.LinkedHashMap;

/**
 * Gson model of the communication cards kept for a while, by key.
 */
public class TemporaryComCards {

    private LinkedHashMap<String, ComCard> comCards;

    public TemporaryComCards(LinkedHashMap<String, ComCard> comCards) {
        this.comCards = comCards;
    }
}
