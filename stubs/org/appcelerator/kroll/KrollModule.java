/*
 * Stand-in for the script-app framework's KrollModule: a proxy that is its own model listener, and
 * the table of the app's custom module infos.
 */
package org.appcelerator.kroll;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KrollModule extends KrollProxy implements KrollProxyListener
{
	private static final Map<String, KrollModuleInfo> customModuleInfos = new ConcurrentHashMap<String, KrollModuleInfo>();

	public KrollModule()
	{
		setModelListener(this);
	}

	public static void addCustomModuleInfo(KrollModuleInfo info)
	{
		customModuleInfos.put(info.id, info);
	}

	/** The info added for a module id, null if none. */
	public static KrollModuleInfo getCustomModuleInfo(String id)
	{
		return customModuleInfos.get(id);
	}

	@Override
	public void listenerAdded(String type, int count, KrollProxy proxy)
	{
	}

	@Override
	public void listenerRemoved(String type, int count, KrollProxy proxy)
	{
	}

	@Override
	public void processProperties(KrollDict properties)
	{
	}

	@Override
	public void propertiesChanged(List<KrollPropertyChange> changes, KrollProxy proxy)
	{
	}

	@Override
	public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy)
	{
	}
}
