/*
 * Stand-in for the script-app framework's KrollProxyListener: what a proxy's model listener hears.
 */
package org.appcelerator.kroll;

import java.util.List;

public interface KrollProxyListener
{
	void listenerAdded(String type, int count, KrollProxy proxy);

	void listenerRemoved(String type, int count, KrollProxy proxy);

	void processProperties(KrollDict properties);

	void propertiesChanged(List<KrollPropertyChange> changes, KrollProxy proxy);

	void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy);
}
