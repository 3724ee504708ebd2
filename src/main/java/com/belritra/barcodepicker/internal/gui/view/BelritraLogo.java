package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A logo that the barcode picker draws over its camera preview.
 */
public abstract class BelritraLogo {

    protected final boolean mIsLegacy;
    // Space in px that the logo needs below the viewfinder or above the bottom edge.
    protected final int mReservedBottomSpace;
    // Distance in px of the logo's right edge from its anchor.
    protected final int mRightImageOffset;

    public BelritraLogo(boolean isLegacy, int reservedBottomSpace, int rightImageOffset) {
        mIsLegacy = isLegacy;
        mReservedBottomSpace = reservedBottomSpace;
        mRightImageOffset = rightImageOffset;
    }

    public abstract void draw(Context context, Canvas canvas, int width, int height, Rect viewFinderRect,
                              boolean embedLogoInViewFinder);
}
