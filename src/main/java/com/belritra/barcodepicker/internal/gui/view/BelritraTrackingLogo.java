/*
 * Draws a tracking-mode logo at a fixed spot near the bottom-right of the canvas. The constructor
 * picks a density-specific raw image. draw scales that image and right-aligns it, ignoring the
 * viewfinder rectangle and the embed flag.
 */
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.belritra.base.draw.SbDrawUtils;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbImageButtonState;

public class BelritraTrackingLogo extends BelritraLogo {

    private final SbImageButtonState mLogoState;

    public BelritraTrackingLogo(Context context) {
        super(false, SbSystemUtils.pxFromDp(context, 120), SbSystemUtils.pxFromDp(context, 12));

        // This uses the same 2 dp density gauge as the default logo, but this image state is built
        // without an expected hash.
        int density = SbSystemUtils.pxFromDp(context, 2);

        // Pick the logo resolution from the screen density.
        String resource;
        if (density <= 2) {
            resource = "belritra_tracking_logo";
        } else if (density <= 6) {
            resource = "belritra_tracking_logo2x";
        } else {
            resource = "belritra_tracking_logo3x";
        }
        mLogoState = new SbImageButtonState(SbResourceUtils.getResIdentifier(context,
                resource, "raw"));
    }

    @Override
    public void draw(Context context, Canvas canvas, int width, int height, Rect viewFinderRect,
                     boolean embedLogoInViewFinder) {
        Bitmap bitmap = mLogoState.getBitmap(context);

        if (bitmap == null) {
            return;
        }

        int logoHeight = SbSystemUtils.pxFromDp(context, 9);
        int logoWidth = logoHeight * bitmap.getWidth() / bitmap.getHeight();
        int logoX, logoY;

        // The anchor is 95% of the canvas width and 110 dp above its bottom; e.g. a 1080 px wide
        // canvas gives x = 1026 before the shift below.
        logoX = (int) (0.95 * width);
        logoY = height - SbSystemUtils.pxFromDp(context, 110);

        logoX += SbSystemUtils.pxFromDp(context, -2) - mRightImageOffset;

        // Subtracting logoWidth makes the shifted x the logo's right edge.
        SbDrawUtils.drawBitmap(context, canvas, bitmap, logoX - logoWidth, logoY, logoWidth, logoHeight, false, 0, 0);
    }
}
