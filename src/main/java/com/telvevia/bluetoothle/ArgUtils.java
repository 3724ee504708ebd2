/*
 * Fetches a key from a raw HashMap cast to the requested class, yielding null when the map or
 * entry is absent or the type does not match.
 */
package com.telvevia.bluetoothle;

import java.util.HashMap;

public class ArgUtils
{
  public static <T> T getArg(Class<T> cls, String key, HashMap arg)
  {
    T value = null;
    
    if (arg != null && arg instanceof HashMap)
    {
      Object obj = arg.get(key);

      if (obj != null)
      {
    	  try {
    		  value = cls.cast(obj);
    	  } catch (ClassCastException e)
    	  {
    		  value = null;
    	  }
      }
    }
    
    return value;
  }
}
