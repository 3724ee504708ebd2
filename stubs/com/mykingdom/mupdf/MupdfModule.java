/*
 * Plain stand-in for the PDF module, whose Java is not part of this project: only the hook that the
 * app calls at its start, which has nothing to set up here.
 */
package com.mykingdom.mupdf;

import org.appcelerator.titanium.TiApplication;

public class MupdfModule
{
	public static void onAppCreate(TiApplication app)
	{
	}
}
