/*
 * Holds a unit conversion helper for layout code.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.util.TypedValue;

public class Utils {

    /**
     * Rounds to the nearest pixel at the display's density.
     */
    public static int dpToPx(Context context, int dp) {
        // At density 2.625, 10 dp is 26.25 px, which rounds to 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
