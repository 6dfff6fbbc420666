/*
 * Scales dp by the system display density, e.g. 10 dp at density 2 gives 20 px.
 */
package com.rentevio.drawing.util;

import android.content.res.Resources;

public final class Helper {
    private Helper() {
    }

    public static float convertDpToPixels(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
