/*
 * Gives the runtime fixed application metadata through ITiAppInfo. Every getter returns a
 * hard-coded constant. The application creates one instance at startup, before it calls
 * postAppInfo.
 */
package com.lorvenia.vbapp;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class VbAppAppInfo implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";

	public VbAppAppInfo(TiApplication app) {
	}
	
	@Override
	public String getDeployType() {
		// The deploy type is reported as production no matter how the package was built.
		return "production";
	}
	@Override
	public String getId() {
		return "com.lorvenia.vbapp";
	}
	@Override
	public String getName() {
		return "VB-APP";
	}
	@Override
	public String getVersion() {
		return "1.2.0";
	}
	@Override
	public String getPublisher() {
		return "Northwind Parts Ltd.";
	}
	@Override
	public String getUrl() {
		return "http://www.northwind-parts.example";
	}
	@Override
	public String getCopyright() {
		return "2019 by Northwind Parts";
	}
	@Override
	public String getDescription() {
		return "not specified";
	}
	@Override
	public String getIcon() {
		return "appicon.png";
	}
	@Override
	public boolean isAnalyticsEnabled() {
		// Analytics is always reported as enabled.
		return true;
	}
	@Override
	public String getGUID()
	{
		return "YOUR_APP_GUID";
	}
	@Override
	public boolean isFullscreen() {
		return false;
	}
	@Override
	public String getBuildType() {
		return "";
	}
}
