/*
 * Stand-in for the script-app framework: the script function that an event listener calls.
 */
package org.appcelerator.kroll;

public interface KrollEventCallback
{
	void call(Object data);
}
