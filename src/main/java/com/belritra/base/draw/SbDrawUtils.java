package com.belritra.base.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class SbDrawUtils {

    /**
     * Draws the bitmap scaled to width by height with its top-left corner at (x, y), turned by
     * rotation degrees (clockwise) about that corner.
     */
    public static void drawBitmap(Context context, Canvas canvas, Bitmap bitmap, int x, int y, int width,
                                  int height, boolean mirrored, int rotation, int tintColor) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.save();
        canvas.rotate(rotation, x, y);
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), paint);
        canvas.restore();
    }
}
