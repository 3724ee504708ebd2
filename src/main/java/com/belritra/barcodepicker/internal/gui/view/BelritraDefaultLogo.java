/*
 * Draws a logo bitmap onto a canvas, placed relative to a viewfinder rectangle. The constructor
 * picks one of three raw images by screen density and wraps it, with an expected hash, in an image
 * state that later yields the bitmap. draw sizes the logo to a fixed dp height and places it in
 * one of three layouts: legacy, embedded in the viewfinder, or below it.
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

public class BelritraDefaultLogo extends BelritraLogo {

    private final SbImageButtonState mLogoState;

    public BelritraDefaultLogo(Context context, boolean isLegacy) {
        super(isLegacy, SbSystemUtils.pxFromDp(context, 40), SbSystemUtils.pxFromDp(context, 12));

        // The pixel size of 2 dp acts as a density gauge: 2 px or less picks the base image, 3 to
        // 6 px the 2x image, and 7 px or more the 3x image.
        int density = SbSystemUtils.pxFromDp(context, 2);

        // Pick the logo resolution and its expected hash from the screen density.
        String resource;
        int hash;
        if (density <= 2) {
            resource = "belritra_logo";
            hash = -1267530629;
        } else if (density <= 6) {
            resource = "belritra_logo2x";
            hash = -1411821521;
        } else {
            resource = "belritra_logo3x";
            hash = -38891707;
        }
        mLogoState = new SbImageButtonState(SbResourceUtils.getResIdentifier(context,
                                            resource, "raw"), hash);
    }

    @Override
    public void draw(Context context, Canvas canvas, int width, int height, Rect viewFinderRect,
                     boolean embedLogoInViewFinder) {
        Bitmap bitmap = mLogoState.getBitmap(context);

        // Without a bitmap nothing is drawn.
        if (bitmap == null) {
            return;
        }

        int logoHeight = SbSystemUtils.pxFromDp(context, 6);
        // Width keeps the bitmap's aspect ratio, multiplying before dividing so integer truncation
        // happens only once; e.g. an 18 px height on a 300x60 bitmap gives 18*300/60 = 90 px.
        int logoWidth = logoHeight * bitmap.getWidth() / bitmap.getHeight();
        int logoX, logoY;

        if (mIsLegacy) {
            logoX = viewFinderRect.right;
            logoY = height - viewFinderRect.bottom;
        } else {
            logoX = viewFinderRect.right;
            // When embedded, the logo's vertical centre sits on the viewfinder's bottom edge;
            // otherwise it starts 10 dp below that edge, counting the padding added further down.
            if (embedLogoInViewFinder) {
                logoY = viewFinderRect.bottom - logoHeight / 2;
            } else {
                logoY = viewFinderRect.bottom
                        + SbSystemUtils.pxFromDp(context, 5);
            }
        }

        if (mIsLegacy) {
            logoX += SbSystemUtils.pxFromDp(context, 5); // left margin for the logo
        } else {
            if (embedLogoInViewFinder) {
                logoX += SbSystemUtils.pxFromDp(context, -2) - mRightImageOffset;
            } else {
                logoY += SbSystemUtils.pxFromDp(context, 5); // top padding for the logo
            }
        }

        if (mIsLegacy) {
            SbDrawUtils.drawBitmap(context, canvas, bitmap, logoX, logoY + logoWidth, logoWidth, logoHeight, false, 270, 0);
        } else {
            // Passing logoX minus logoWidth right-aligns the logo to logoX.
            SbDrawUtils.drawBitmap(context, canvas, bitmap, logoX - logoWidth, logoY, logoWidth, logoHeight, false, 0, 0);
        }
    }
}
