/*
 * Groups favourite and followed segments, each keyed by string, with the id of the organization
 * they belong to.
 */
package com.telranor.sso.logic.models;

import com.telranor.sdk.model.Segment;

import java.util.LinkedHashMap;

/**
 * Gson model of the user's favorite segments.
 */
public class FavoritesSettings {

    /**
     * LinkedHashMap keeps insertion order; the constructor stores the maps it is given, so later
     * changes by the caller show here.
     */
    private LinkedHashMap<String, Segment> favoriteSegments;
    private LinkedHashMap<String, Segment> followedSegments;
    private String organizationId;

    public FavoritesSettings(LinkedHashMap<String, Segment> favoriteSegments, LinkedHashMap<String, Segment> followedSegments, String organizationId) {
        this.favoriteSegments = favoriteSegments;
        this.followedSegments = followedSegments;
        this.organizationId = organizationId;
    }
}
