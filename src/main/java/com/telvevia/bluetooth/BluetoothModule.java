package com.telvevia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

/*
 * Short (4 character) UUIDs are expanded to the Bluetooth base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb.
 */

@Kroll.module
public class BluetoothModule extends KrollModule
{
	/**
	 * Set by the most recently built instance; null until a module has been constructed.
	 */
	private static BluetoothModule instance;

	private static final String TAG = "BluetoothModule";
	BluetoothAdapter adapter;

	// Expiry data for pre-release builds
	private final boolean expired = false;
	private final String expiryDate = "2017-06-30";

    private final String moduleName = "Bluetooth Android Module";
    
    // Constants
	/*
	 * Possible values for the scan mode of the local Bluetooth adapter. 
	 * This value specifies whether the Bluetooth device is not discoverable from any Bluetooth device, 
	 * it is discoverable only from Bluetooth devices that have been paired with the local device, 
	 * or from any Bluetooth device in range.
	 */
    /**
     * Indicates that the local Bluetooth adapter is not in discoverable mode and 
     * cannot be discovered by remote Bluetooth devices.
     * 
     * Constant Value: 20 (0x00000014)
     */
	public static final int SCAN_MODE_NONE = 20;
	/**
	 * Indicates that the local Bluetooth adapter is not in discoverable mode, 
	 * but remote devices that have been previously paired can discovery it.
	 *
	 * Constant Value: 21 (0x00000015)
	 */
	public static final int SCAN_MODE_CONNECTABLE = 21;
	/**
	 * Indicates that the local Bluetooth adapter is in discoverable mode. 
	 * This means that even Bluetooth devices that have not been paired with this local device 
	 * will be able to discover it.
	 * 
	 * Constant Value: 23 (0x00000017)
	 */
	public static final int SCAN_MODE_CONNECTABLE_DISCOVERABLE = 23;
	
    /**
     * Indicates the local Bluetooth adapter is off.
     *
     * Constant Value: 10 (0x0000000a)
     */
	public static final int STATE_OFF = 10;
    /**
     * Indicates the local Bluetooth adapter is on, and ready for use.
     *
     * Constant Value: 12 (0x0000000c)
     */
	public static final int STATE_ON = 12;
    /**
     * Indicates the local Bluetooth adapter is turning off. Local clients should immediately 
     * attempt graceful disconnection of any remote links.
     *
     * Constant Value: 13 (0x0000000d)
     */
	public static final int STATE_TURNING_OFF = 13;
	/**
     * Indicates the local Bluetooth adapter is turning on. However local clients should wait 
     * for STATE_ON before attempting to use the adapter.
     * 
     * Constant Value: 11 (0x0000000b)
     */
	public static final int STATE_TURNING_ON = 11;
	
	/*
	 * Device types
	 */
	/**
	 * The item is a classic Bluetooth device.
	 *
	 * Constant Value: 1
	 */
	public static final int DEVICE_TYPE_CLASSIC = 1;
	/**
	 * The item is a Bluetooth Low Energy device.
	 *
	 * Constant Value: 2
	 */
	public static final int DEVICE_TYPE_LE = 2;
	/**
	 * The item is a dual-mode Bluetooth device.
	 *
	 * Constant Value: 3
	 */
	public static final int DEVICE_TYPE_DUAL = 3;
	/**
	 * The item is a Bluetooth device but the type is unknown.
	 *
	 * Constant Value: 0
	 */
	public static final int DEVICE_TYPE_UNKNOWN = 0;

	// Forwards adapter and device broadcasts as module events
	private final BroadcastReceiver receiver =  new BroadcastReceiver() {

		// One receiver serves all five registered actions, and each action maps to one module
		// event.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			KrollDict event = new KrollDict();

			//*********************************************************************************
			//**** UUID
			//*********************************************************************************
			if (BluetoothDevice.ACTION_UUID.equals(action)) {
		    	BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);	
		    	event.put("device", new BluetoothDeviceProxy(btDev));

		        Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

		        ArrayList<String> uuidsResult = new ArrayList<String>();
		        if (uuidExtra != null) {
		            for (int i=0; i<uuidExtra.length; i++) {
		            	uuidsResult.add(uuidExtra[i].toString());
		            }
		        } 
		        
		        // Empty array if no uuids
				event.put("UUIDs", uuidsResult.toArray());
				fireEvent("fetchedUUIDs", event);
			
				
			//*********************************************************************************
			//**** FOUND
			//*********************************************************************************
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);	
		    	event.put("device", new BluetoothDeviceProxy(btDevice));

				// Short.MIN_VALUE (-32768) is passed on as-is when the intent carries no RSSI.
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);	
		    	event.put("RSSI", new Integer(rssi));
		    	
				fireEvent("deviceFound", event);
				
				
			//*********************************************************************************
			//**** DISCOVERY_STARTED
			//*********************************************************************************
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				fireEvent("discoveryStarted", null);
		        
				
			//*********************************************************************************
			//**** DISCOVERY_FINISHED
			//*********************************************************************************
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				fireEvent("discoveryFinished", null);
				
				
			//*********************************************************************************
			//**** STATE_CHANGED
			//*********************************************************************************
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				fireEvent("stateChanged", null);
				
			}
		}
	};
	
    /**
     * Throws when isExpired() is true, so the module never registers. Receivers are registered
     * only if the device has an adapter.
     */
    public BluetoothModule() throws Exception
	{
		super();
        
        // Reject expired pre-releases
        if (isExpired()) {
        	Log.e(TAG, "**************************************************");
        	Log.e(TAG, moduleName + " pre-release version expired on " + expiryDate + "!");
        	Log.e(TAG, "Your app will shut down now.");
        	Log.e(TAG, "Please purchase the release version of the module");
        	Log.e(TAG, "from the Appcelerator Marketplace or contact");
        	Log.e(TAG, "Example Vendor if you continue to see this message.");
        	Log.e(TAG, "support@example-vendor.example.");
        	Log.e(TAG, "**************************************************");
        	throw new Exception("Pre-release expired!");
        }

		// Assigned after the expiry check, so a rejected instance is never published.
		instance = this;

		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		    TiApplication.getInstance().registerReceiver(receiver, filter);
		    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		    TiApplication.getInstance().registerReceiver(receiver, filter);
		    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		    TiApplication.getInstance().registerReceiver(receiver, filter);
		    filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		    TiApplication.getInstance().registerReceiver(receiver, filter);
		    filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
		    TiApplication.getInstance().registerReceiver(receiver, filter);
		} else {
			Log.w(TAG, "Device does not support Bluetooth!");
		}

    }
    
    public static BluetoothModule getInstance() {
    	return instance;
    }
    
    public boolean isSupported() {
    	return adapter != null;
    }

    /**
     * These adapter calls assume isSupported() is true; with a null adapter they throw
     * NullPointerException.
     */
    public boolean enable() {
    	return adapter.enable();
    }
    
    public boolean disable() {
    	return adapter.disable();
    }

    public boolean isEnabled() {
    	return adapter.isEnabled();
    }

    public boolean startDiscovery() {
    	return adapter.startDiscovery();
    }
    
    public boolean cancelDiscovery() {
    	return adapter.cancelDiscovery();
    }
    
    public boolean isDiscovering() {
    	// Reports false whenever the adapter is off, whatever isDiscovering would say.
    	return isEnabled() && adapter.isDiscovering();
    }

    public void ensureDiscoverable() {
    	if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Requests 300 seconds of discoverability, and only asks when the adapter is not
			// already discoverable.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			getActivity().startActivity(discoverableIntent);
    	}
    }
    
    public boolean checkBluetoothAddress(String address) {
		return BluetoothAdapter.checkBluetoothAddress(address);
    }
    
    public String getAddress() {
    	return adapter.getAddress();
    }
    
    /**
     * Needs both name and uuid. It returns null when either is missing or when listening fails,
     * and in the failure case it logs the cause but fires no event.
     */
    public BluetoothServerSocketProxy createServerSocket(HashMap args) {
    	BluetoothServerSocketProxy result = null;
    	
		KrollDict options = new KrollDict(args);
		
		if (options.containsKey("name") && options.containsKey("uuid")) {
			String name = options.getString("name");
			UUID uuid = UUID.fromString(ReflectionHelper.normalizeUuid(options.getString("uuid")));
			BluetoothServerSocket newServerSocket;

			try {
				if (options.containsKey("secure") && options.getBoolean("secure")) {
					newServerSocket = adapter.listenUsingRfcommWithServiceRecord(name, uuid);
				} else {
					newServerSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
				}
			} catch (IOException e) {
				Log.e(TAG, "Listening on the server socket failed.", e);
				return result;
			}
			
			result = new BluetoothServerSocketProxy(newServerSocket);
		} else {
			Log.w(TAG, "getServerSocket method requirens name and uuid parameters.");
		}
		
		return result;
    }
	
	public Object[] getPairedDevices() {
		ArrayList<BluetoothDeviceProxy> result = new ArrayList<BluetoothDeviceProxy>();

		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		// Iterates bonded devices; the result is empty when none are paired.
		if (pairedDevices.size() > 0) {
		    for (BluetoothDevice device : pairedDevices) {
		    	result.add(new BluetoothDeviceProxy(device));
		    }
		}
		
		return result.toArray();
	}
	
	public String getName() {
		return adapter.getName();
	}
	
	public void setName(String n) {
		if (!adapter.setName(n)) {
			Log.w(TAG, "Could not set the adapter name.");
		}
	}
	
	public BluetoothDeviceProxy getRemoteDevice(String address) { 
		return new BluetoothDeviceProxy(adapter.getRemoteDevice(address));
	}
	
	public int getScanMode() {
    	return adapter.getScanMode();
    }
	
	/**
	 * The only synchronized accessor on the adapter here.
	 */
	public synchronized int getState() {
		return adapter.getState();
	}

	/**
     * Check to see if the module has expired
     */
    private boolean isExpired() {
        return expired;
    }

}
