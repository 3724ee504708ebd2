/*
 * Stand-in for the script-app framework's KrollRuntime. No script engine runs here: the Application
 * records the runtime, which runs while the root activity (where the scripts run) lives.
 */
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime
{
	private static KrollRuntime instance;
	private static volatile boolean initialized;

	public static void init(Context context, KrollRuntime runtime)
	{
		instance = runtime;
		initialized = false;
	}

	/** The root activity has started: the scripts run. */
	public static void start()
	{
		initialized = instance != null;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/** The root activity has ended: scripts no longer run. */
	public static void dispose()
	{
		initialized = false;
	}
}
