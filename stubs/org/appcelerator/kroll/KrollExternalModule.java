/*
 * Stand-in for the script-app framework's KrollExternalModule: a module's entry point for the runtime.
 */
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}
