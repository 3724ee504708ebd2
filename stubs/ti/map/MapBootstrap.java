/*
 * Plain stand-in for the map module's bootstrap, whose Java is not part of this project. Its native
 * bootstrap is not rebuilt: the runtime only records this class.
 */
package ti.map;

import org.appcelerator.kroll.KrollExternalModule;

public class MapBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
