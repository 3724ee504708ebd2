/*
 * Plain stand-in for the PDF module's bootstrap, whose Java is not part of this project. Its native
 * bootstrap is not rebuilt: the runtime only records this class.
 */
package com.mykingdom.mupdf;

import org.appcelerator.kroll.KrollExternalModule;

public class MupdfBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
