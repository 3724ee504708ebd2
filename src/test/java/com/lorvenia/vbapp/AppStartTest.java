package com.lorvenia.vbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void androidStartsTheAppFromItsManifest()
	{
		VbAppApplication app = (VbAppApplication) Host.app();
		assertEquals(app, TiApplication.getInstance());
		assertEquals("VB-APP", app.getAppInfo().getName());
		assertEquals("1.2.0", app.getAppInfo().getVersion());
		assertTrue(KrollAssetHelper.getAssetCrypt() instanceof AssetCryptImpl);
		assertFalse(KrollRuntime.isInitialized());
		assertEquals(5, ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().size());
		assertEquals("1.1.0", KrollModule.getCustomModuleInfo("com.telvevia.bluetooth").version);
		assertEquals("1.2.10", KrollModule.getCustomModuleInfo("com.telvevia.bluetoothle").version);

		assertEquals(VbAppActivity.class.getName(),
			app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		ActivityController<VbAppActivity> launched = Robolectric.buildActivity(VbAppActivity.class).setup();
		assertNotNull(app.getRootActivity());
		assertTrue(KrollRuntime.isInitialized());
		launched.destroy();
		assertFalse(KrollRuntime.isInitialized());
	}
}
