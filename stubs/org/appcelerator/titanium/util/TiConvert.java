/*
 * Stand-in for the script-app framework's TiConvert: script values to Java values.
 */
package org.appcelerator.titanium.util;

import java.util.HashMap;

public class TiConvert
{
	public static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public static boolean toBoolean(HashMap<String, Object> map, String key)
	{
		return toBoolean(map.get(key));
	}

	public static int toInt(Object value)
	{
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}
}
