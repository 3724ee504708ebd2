/*
 * Runs a public method by name without throwing: the result holds either the returned value or the
 * caught exception. Also expands short uuids.
 */
package com.telvevia.bluetooth;

import java.lang.reflect.Method;

public class ReflectionHelper {
	public static class ReflectionResult { 
		Object value;
		Exception error;
	}
	
	public static ReflectionResult invokeMethod(Object instance, String methodName, Class[] paramTypes, Object[] args) {
		ReflectionResult result = new ReflectionResult();
		
		try {
      	  Method method = instance.getClass().getMethod(methodName, paramTypes);
          result.value = method.invoke(instance, args);
        } catch (Exception e) {
    	  	result.error = e;
        }

		return result;
	}
	
	public static String normalizeUuid(String uuid) {
		String result = uuid;

		// Only exactly four characters are expanded; any other text passes through unchanged.
		if (uuid.length() == 4) {
			result = "0000" + uuid + "-0000-1000-8000-00805f9b34fb";
		}

		return result;
	}

}
