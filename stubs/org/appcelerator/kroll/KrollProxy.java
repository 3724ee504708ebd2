/*
 * Stand-in for the script-app framework's KrollProxy (the framework is not served by any registry).
 * A proxy is the Java side of an object that the app's script sees: it holds the script's event
 * listeners and hands it creation properties through its model listener.
 */
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.titanium.TiApplication;

public class KrollProxy
{
	private final Map<String, List<KrollEventCallback>> listeners = new ConcurrentHashMap<String, List<KrollEventCallback>>();
	private KrollProxyListener modelListener;

	public KrollProxy()
	{
	}

	public void setModelListener(KrollProxyListener listener)
	{
		modelListener = listener;
	}

	/** What the runtime does for a script's createXxx({...}): the properties reach the model listener. */
	public void handleCreationDict(KrollDict properties)
	{
		if (modelListener != null) {
			modelListener.processProperties(properties);
		}
	}

	/** A script's addEventListener(name, callback); the model listener learns of it. */
	public void addEventListener(String eventName, KrollEventCallback callback)
	{
		List<KrollEventCallback> named = listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<KrollEventCallback>());
		named.add(callback);
		if (modelListener != null) {
			modelListener.listenerAdded(eventName, named.size(), this);
		}
	}

	public boolean hasListeners(String eventName)
	{
		List<KrollEventCallback> named = listeners.get(eventName);
		return named != null && !named.isEmpty();
	}

	/** Delivers data to each listener added for eventName; false when there is none. */
	public boolean fireEvent(String eventName, Object data)
	{
		List<KrollEventCallback> named = listeners.get(eventName);
		if (named == null || named.isEmpty()) {
			return false;
		}
		for (KrollEventCallback callback : named) {
			callback.call(data);
		}
		return true;
	}

	/** The app's running root activity, null when there is none. */
	public Activity getActivity()
	{
		return TiApplication.getInstance().getRootActivity();
	}
}
