/*
 * Boots the app's JavaScript runtime at process start. onCreate installs app metadata and an asset
 * crypt, attaches five native modules' bootstrap classes to a V8 runtime, and initialises Kroll
 * with that runtime. After postOnCreate it records descriptive info for each module. Two of the
 * modules also get a static app-creation hook before their info entry.
 */
package com.lorvenia.vbapp;

import com.telvevia.bluetooth.BluetoothBootstrap;
import com.telvevia.bluetoothle.BluetoothleBootstrap;
import com.mirasense.scanditsdk.ScanditsdkBootstrap;
import com.mirasense.scanditsdk.ScanditsdkModule;
import com.mykingdom.mupdf.MupdfBootstrap;
import com.mykingdom.mupdf.MupdfModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

import ti.map.MapBootstrap;

public final class VbAppApplication
	extends TiApplication
{
	private static final String TAG = "VbAppApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The inherited appInfo field is set first so that postAppInfo, called next, finds it
		// populated.
		appInfo = new VbAppAppInfo(this);
		postAppInfo();
		
		// The crypt is installed before the runtime is created and initialised, so it is already
		// in place when the runtime starts.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

		V8Runtime v8 = new V8Runtime();
		// Each key is the module id that scripts load; it is the same id given as the second field
		// of that module's KrollModuleInfo below.
		v8.addExternalModule("ti.map", MapBootstrap.class);
		v8.addExternalModule("com.telvevia.bluetoothle", BluetoothleBootstrap.class);
		v8.addExternalModule("com.mirasense.scanditsdk", ScanditsdkBootstrap.class);
		v8.addExternalModule("com.telvevia.bluetooth", BluetoothBootstrap.class);
		v8.addExternalModule("com.mykingdom.mupdf", MupdfBootstrap.class);

		// All external modules are attached before the runtime is handed to KrollRuntime.init.
		KrollRuntime.init(this, v8);
		postOnCreate();
		
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"map",
				"ti.map",
				"f0d8fd44-86d2-4730-b67d-bd454577aeee",
				"3.3.1",
				"External version of Map module to support new Google Map v2 sdk",
				"Sam Rivers",
				"Apache Public License v2",
				"Copyright (c) 2013-2017 by Appcelerator, Inc."
				)
		);
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"bluetoothle",
				"com.telvevia.bluetoothle",
				"54d849c1-1f3b-4fcc-b3f7-dddd4b0f1955",
				"1.2.10",
				"Bluetooth Low Energy Module",
				"Logical Labs",
				"Logical Labs Commercial License",
				"Copyright (c) 2013-2017 by Logical Labs, LLC"
				)
		);
		// The module's static onAppCreate hook receives the application just before its info entry
		// is added; the last module gets the same treatment.
		ScanditsdkModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"scanditsdk",
				"com.mirasense.scanditsdk",
				"75D3BDEC-E660-4727-BD86-D3962830BDDA",
				"5.3.3",
				"Belritra SDK module",
				"Belritra AG",
				"All rights reserved",
				"Copyright (c) 2014 by Belritra AG"
				)
		);
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"bluetooth",
				"com.telvevia.bluetooth",
				"238c6ed0-6b8a-463e-9e1c-b3c02b154ba0",
				"1.1.0",
				"Logical Labs Bluetooth for Android",
				"Logical Labs",
				"Logical Labs commercial license",
				"Copyright (c) 2013-2017 by Logical Labs"
				)
		);
		MupdfModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"mupdf",
				"com.mykingdom.mupdf",
				"23304e3b-0417-41d3-b6f1-b52c11eb3c73",
				"2.0",
				"mupdf",
				"Alex Moor",
				"MIT",
				"@ 2016"
				)
		);
	}
	
	/**
	 * Custom-module verification is overridden with an empty body, so this class runs no check
	 * here.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity)
	{
	}
}
