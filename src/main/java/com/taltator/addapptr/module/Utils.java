package com.taltator.addapptr.module;

import android.content.Context;

/**
 * Small helpers shared by AATKit's parts
 */
public class Utils {

    public static int convertDpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
