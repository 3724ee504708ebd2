package com.belritra.base.system;

import android.content.Context;

public class SbSystemUtils {

    public static int pxFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
