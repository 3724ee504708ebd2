/*
 * Stand-in for the script-app framework's TiApplication: the app's Application, which the generated
 * subclass fills with its app info and runtime.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;

import org.appcelerator.kroll.common.Log;

public abstract class TiApplication extends Application
{
	private static final String TAG = "TiApplication";
	private static TiApplication instance;

	protected ITiAppInfo appInfo;
	private Activity rootActivity;

	public static TiApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	/** A script reads the app's name, version and the rest here (Ti.App). */
	public ITiAppInfo getAppInfo()
	{
		return appInfo;
	}

	protected void postAppInfo()
	{
		Log.i(TAG, appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ", " + appInfo.getDeployType() + ")");
	}

	/** Called once the runtime is set up; nothing else is left to do in this stand-in. */
	protected void postOnCreate()
	{
	}

	/** The root activity checks the bundled modules at its start. */
	public abstract void verifyCustomModules(TiRootActivity rootActivity);

	public Activity getRootActivity()
	{
		return rootActivity;
	}

	void setRootActivity(Activity activity)
	{
		rootActivity = activity;
	}
}
