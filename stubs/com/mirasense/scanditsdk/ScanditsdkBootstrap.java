/*
 * Plain stand-in for the barcode picker module's bootstrap, whose Java is not part of this project. Its native
 * bootstrap is not rebuilt: the runtime only records this class.
 */
package com.mirasense.scanditsdk;

import org.appcelerator.kroll.KrollExternalModule;

public class ScanditsdkBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
