/*
 * Holds one timeline marker whose fields are fixed at construction. The JSON constructor hands
 * each key to the main constructor, so both ways of building a marker give the same object.
 */
package com.braderel.coreplayer;

import org.json.JSONObject;

/**
 * A marker on the timeline: one element of the list the native core gives
 * (nativeGetMarkersList), or one made by the application.
 */
public class Marker {
    private final int mId;
    private final long mPos;
    private final int mDuration;
    private final String mLabel;
    private final int mType;
    private final boolean mDeleted;

    public Marker(int id, long pos, int duration, String label, int type, boolean deleted) {
        mId = id;
        mPos = pos;
        mDuration = duration;
        mLabel = label;
        mType = type;
        mDeleted = deleted;
    }

    /**
     * Missing keys give 0 for the numbers, an empty label and false for deleted, so a partial JSON
     * object still builds a marker instead of throwing.
     */
    public Marker(JSONObject json) {
        this(json.optInt("id"), json.optLong("pos"), json.optInt("duration"), json.optString("label"),
                json.optInt("type"), json.optBoolean("deleted", false));
    }

    public long getPos() {
        return mPos;
    }

    public int getType() {
        return mType;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
