/*
 * Stand-in for the script-app framework's KrollPropertyChange: one changed property of a proxy.
 */
package org.appcelerator.kroll;

public class KrollPropertyChange
{
	public final String name;
	public final Object oldValue;
	public final Object newValue;

	public KrollPropertyChange(String name, Object oldValue, Object newValue)
	{
		this.name = name;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
