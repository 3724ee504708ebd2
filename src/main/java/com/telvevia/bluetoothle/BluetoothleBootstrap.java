/*
 * Titanium's bootstrap entry point for the module, which hands the work to native code.
 */
package com.telvevia.bluetoothle;

import org.appcelerator.kroll.KrollExternalModule;

public class BluetoothleBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();


}
