/*
 * Stand-in for the script-app framework's KrollRuntime. No script engine runs here: the runtime is
 * initialised by the Application and ends when the root activity ends.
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
		initialized = true;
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
