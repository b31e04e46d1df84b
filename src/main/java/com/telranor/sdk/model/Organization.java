/*
 * Holds one organization id, set by the constructor and only read back.
 */
package com.telranor.sdk.model;

/**
 * Gson model of an organization.
 */
public class Organization {

    private String id;

    public Organization(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
