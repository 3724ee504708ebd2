/*
 * Meets the Kroll external-module hook by passing bootstrap straight to a native method.
 */
package com.telvevia.bluetooth;

import org.appcelerator.kroll.KrollExternalModule;

public class BluetoothBootstrap implements KrollExternalModule
{
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
