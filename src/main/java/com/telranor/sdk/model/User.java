/*
 * Holds one user id, set by the constructor and only read back.
 */
package com.telranor.sdk.model;

/**
 * Gson model of the signed-in user.
 */
public class User {

    private String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
