/*
 * Stand-in for the script-app framework's TiRootActivity: the launcher activity. The runtime runs
 * while it lives.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.os.Bundle;

import org.appcelerator.kroll.KrollRuntime;

public class TiRootActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TiApplication app = TiApplication.getInstance();
		app.setRootActivity(this);
		KrollRuntime.start();
		app.verifyCustomModules(this);
	}

	@Override
	protected void onDestroy()
	{
		TiApplication.getInstance().setRootActivity(null);
		KrollRuntime.dispose();
		super.onDestroy();
	}
}
