package com.belritra.base.system;

import android.content.Context;

public class SbResourceUtils {

    /**
     * The id of the named resource in the app's package, 0 if there is none.
     */
    public static int getResIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
