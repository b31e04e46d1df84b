/*
 * Carries a new-message count and the last message's date for Gson, both set once by the
 * constructor.
 */
package com.telranor.sso.logic.models;

/**
 * Gson model of the user's new messages: their count and the date of the last one (-1 if none).
 */
public class UserNewMessages {

    private int count;
    private long lastMessageDate;

    public UserNewMessages(int count, long lastMessageDate) {
        this.count = count;
        this.lastMessageDate = lastMessageDate;
    }
}
