/*
 * Wraps one BluetoothDevice as a Kroll proxy. createSocket turns an options map into a
 * BluetoothSocketProxy, expanding short uuids through ReflectionHelper and reporting creation
 * failures as an "error" event. The UUID and type queries call device methods by name through
 * ReflectionHelper, so a missing method yields false, null or DEVICE_TYPE_UNKNOWN instead of an
 * exception.
 */
package com.telvevia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;

public class BluetoothDeviceProxy extends KrollProxy
{	
	private static final String TAG = "BluetoothModule";

	private BluetoothDevice device;
	
	public BluetoothDeviceProxy(BluetoothDevice d) {
		super();
		device = d;
	}
	
	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public boolean equals(Object o) {
	    // Two proxies are equal when their wrapped devices are equal; any other object, including
	    // null, gives false.
	    if (o instanceof BluetoothDeviceProxy) {
	    	return device.equals(((BluetoothDeviceProxy)o).getDevice());
	    }
		return false;
	}

	public String getName() {
		return device.getName();
	}
	
	public String getAddress() {
		return device.getAddress();
	}
	
	public int getBondState() {
		return device.getBondState();
	}
	
	public String toString() {
		return device.toString();
	}
		
	public BluetoothSocketProxy createSocket(HashMap args) {
		BluetoothSocketProxy result = null;
		
		KrollDict options = new KrollDict(args);
		
		// Without a uuid option only a warning is logged and null is returned.
		if (options.containsKey("uuid")) {
			// A four-character uuid such as "1101" becomes 00001101-0000-1000-8000-00805f9b34fb;
			// UUID.fromString throws IllegalArgumentException on malformed text.
			UUID uuid = UUID.fromString(ReflectionHelper.normalizeUuid(options.getString("uuid")));
			BluetoothSocket newSocket;
			
			try {
				// secure must be present and true to get the authenticated socket; a missing
				// secure option gives the insecure variant.
				if (options.containsKey("secure") && options.getBoolean("secure")) {
					newSocket = device.createRfcommSocketToServiceRecord(uuid);
				} else {
					newSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
				}
			} catch (IOException e) {
				KrollDict event = new KrollDict();
				event.put("errorMessage", "Could not create socket: " + e);
				fireEvent("error", event);
				// The failure reaches the caller only through the event; the return value is still
				// null.
				return result;
			}
			
			result = new BluetoothSocketProxy(newSocket);
		} else {
			Log.w(TAG, "uuid is a mandatory parameter for BluetoothDevice.connect");
		}
		
		return result;
	}

	/*
	 * Starts a service discovery on the remote device via reflection; the results
	 * arrive through the "fetchedUUIDs" event of the module.
	 */
	public boolean fetchUUIDs() {
		// Called with no parameters; the boolean the device returns is passed through as is.
		ReflectionHelper.ReflectionResult result = ReflectionHelper.invokeMethod(device, "fetchUuidsWithSdp", null, null);
		if (result.error != null) {
			Log.d(TAG, "Could not fetch UUIDs; API level not high enough?");
			Log.d(TAG, result.error.toString());
			return false;
		} else {
			return (Boolean)result.value;
		}
	}
	
	public Object[] getUUIDs() {
		Object[] retval = null;

		ReflectionHelper.ReflectionResult result = ReflectionHelper.invokeMethod(device, "getUuids", null, null);
		if (result.error != null) {
			Log.d(TAG, "Could not query UUIDs; API level not high enough?");
			Log.d(TAG, result.error.toString());
			return retval;
		} else {
			ArrayList<String> uuidsResult = new ArrayList<String>();
			
			// A null uuid array from the device yields an empty array, so null is returned only
			// when the reflective call fails.
			ParcelUuid[] uuids = (ParcelUuid[])result.value;
			if (uuids != null) {
				for(ParcelUuid u : uuids){
					uuidsResult.add(u.toString());
				}
			}
			
			retval = uuidsResult.toArray();
			return retval;
		}
	}

	public int getType() {
		ReflectionHelper.ReflectionResult result = ReflectionHelper.invokeMethod(device, "getType", null, null);
		if (result.error != null) {
			Log.d(TAG, "Could not query device type; API level not high enough?");
			Log.d(TAG, result.error.toString());
			return BluetoothModule.DEVICE_TYPE_UNKNOWN;
		} else {
			return (Integer)result.value;
		}
	}

}
