/*
 * Plain stand-in for the barcode picker module, whose Java is not part of this project: only the hook that the
 * app calls at its start, which has nothing to set up here.
 */
package com.mirasense.scanditsdk;

import org.appcelerator.titanium.TiApplication;

public class ScanditsdkModule
{
	public static void onAppCreate(TiApplication app)
	{
	}
}
