/*
 * Creates the core's player behind the Player interface, returning a new LitePlayer on each call.
 */
package com.braderel.coreplayer;

import android.content.Context;

/**
 * Gives the application the core's player, whose class stays inside this package.
 */
public class PlayerFactory {

    public static Player create(Context context) {
        return new LitePlayer(context);
    }
}
