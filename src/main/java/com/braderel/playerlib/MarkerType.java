/*
 * Maps each marker kind to its drawable icon; fromOrdinal turns a marker's stored type number back
 * into its kind.
 */
package com.braderel.playerlib;

import androidx.annotation.DrawableRes;

/**
 * The kinds of marker; a marker's type is the ordinal of its kind.
 */
public enum MarkerType {
    TYPE_1(R.drawable.marker_type_1),
    TYPE_2(R.drawable.marker_type_2),
    TYPE_3(R.drawable.marker_type_3);

    @DrawableRes
    private final int mIconResId;

    MarkerType(@DrawableRes int iconResId) {
        mIconResId = iconResId;
    }

    /**
     * The ordinal must be 0, 1 or 2.
     */
    public static MarkerType fromOrdinal(int ordinal) {
        return values()[ordinal];
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }
}
