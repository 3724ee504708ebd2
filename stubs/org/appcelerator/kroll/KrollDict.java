/*
 * Stand-in for the script-app framework's KrollDict: a script object's properties as a map.
 */
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.titanium.util.TiConvert;

public class KrollDict extends HashMap<String, Object>
{
	public KrollDict()
	{
	}

	public KrollDict(Map<? extends String, ? extends Object> map)
	{
		super(map);
	}

	public String getString(String key)
	{
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String key)
	{
		return TiConvert.toBoolean(get(key));
	}
}
