package com.belritra.barcodepicker.internal.gui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.lorvenia.vbapp.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BelritraLogoTest
{
	static final Rect VIEWFINDER = new Rect(40, 60, 280, 300);

	static int artColour(String name)
	{
		Context app = Host.app();
		int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
		return BitmapFactory.decodeStream(app.getResources().openRawResource(id)).getPixel(0, 0);
	}

	static Bitmap drawn(BelritraLogo logo, boolean embed)
	{
		Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		logo.draw(Host.app(), new Canvas(bitmap), 320, 480, VIEWFINDER, embed);
		return bitmap;
	}

	@Test
	public void defaultLogo()
	{
		int logo = artColour("belritra_logo");
		// 1x art 48 x 8, drawn 6 dp high: 36 x 6 px
		Bitmap below = drawn(new BelritraDefaultLogo(Host.app(), false), false);
		assertEquals(logo, below.getPixel(246, 312));
		assertEquals(logo, below.getPixel(278, 312));
		assertEquals(0, below.getPixel(281, 312));
		assertEquals(0, below.getPixel(260, 307));

		Bitmap embedded = drawn(new BelritraDefaultLogo(Host.app(), false), true);
		assertEquals(logo, embedded.getPixel(232, 299));
		assertEquals(logo, embedded.getPixel(264, 299));
		assertEquals(0, embedded.getPixel(268, 299));

		Bitmap legacy = drawn(new BelritraDefaultLogo(Host.app(), true), false);
		assertEquals(logo, legacy.getPixel(288, 182));
		assertEquals(logo, legacy.getPixel(288, 214));
		assertEquals(0, legacy.getPixel(288, 219));
		assertEquals(0, legacy.getPixel(283, 200));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void defaultLogoAtTwiceTheDensity()
	{
		assertEquals(artColour("belritra_logo2x"), drawn(new BelritraDefaultLogo(Host.app(), false), false).getPixel(270, 325));
	}

	@Test
	@Config(qualifiers = "xxxhdpi")
	public void defaultLogoAtFourTimesTheDensity()
	{
		assertEquals(artColour("belritra_logo3x"), drawn(new BelritraDefaultLogo(Host.app(), false), false).getPixel(270, 340));
	}

	@Test
	public void trackingLogo()
	{
		int logo = artColour("belritra_tracking_logo");
		// 1x art 40 x 10, drawn 9 dp high: 36 x 9 px, right edge at 0.95 of the width less 14 dp
		Bitmap bitmap = drawn(new BelritraTrackingLogo(Host.app()), false);
		assertEquals(logo, bitmap.getPixel(256, 372));
		assertEquals(logo, bitmap.getPixel(288, 377));
		assertEquals(0, bitmap.getPixel(292, 374));
		assertEquals(0, bitmap.getPixel(270, 368));
	}
}
