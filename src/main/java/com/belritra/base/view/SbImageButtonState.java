package com.belritra.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image held as a raw resource id, decoded when it is drawn.
 */
public class SbImageButtonState {

    private final int mResId;

    public SbImageButtonState(int resId) {
        mResId = resId;
    }

    /**
     * The caller's hash is not kept: nothing reads it.
     */
    public SbImageButtonState(int resId, int hash) {
        this(resId);
    }

    /**
     * The raw resource as a Bitmap, null when there is none.
     */
    public Bitmap getBitmap(Context context) {
        if (mResId == 0) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(mResId)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
