/*
 * Exposes Bluetooth Low Energy to Titanium JavaScript as a module. It covers central scanning,
 * peripheral connection, beacon region monitoring and ranging, and app-launch settings, and most
 * of this work is delegated to a bound ScanService. The constructor registers a receiver for
 * adapter state changes and starts binding the service; the service object arrives later in
 * onServiceConnected, which sends moduleReady, and until then each method that needs scanService
 * logs an error and returns. Outgoing events pass through sendEvent, which queues them in
 * pendingEvents until a listener for that name exists, and listenerAdded then delivers the queued
 * ones. When the running class is the beacons subclass, the scan and peripheral methods do
 * nothing.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

import ti.modules.titanium.BufferProxy;

@Kroll.module(name = "Bluetoothle", id = "com.telvevia.bluetoothle")
public class BluetoothleModule extends KrollModule implements ServiceConnection
{
	/***************** CONSTANTS *************/

	// Standard Debugging variables
	public static final String logTag = "BluetoothLEModule";
	/**
	 * String keys whose text is the same as the constant's own name.
	 */
	public static final String ADVERT_DATA_KEY_LOCAL_NAME = "ADVERT_DATA_KEY_LOCAL_NAME";
	public static final String ADVERT_DATA_KEY_MANUFACTURER_DATA = "ADVERT_DATA_KEY_MANUFACTURER_DATA";
	public static final String ADVERT_DATA_KEY_OVERFLOW_SERVICE_UUIDS = "ADVERT_DATA_KEY_OVERFLOW_SERVICE_UUIDS";
	public static final String ADVERT_DATA_KEY_SERVICE_DATA = "ADVERT_DATA_KEY_SERVICE_DATA";
	public static final String ADVERT_DATA_KEY_SERVICE_UUIDS = "ADVERT_DATA_KEY_SERVICE_UUIDS";
	public static final String ADVERT_DATA_KEY_TX_POWER_LEVEL = "ADVERT_DATA_KEY_TX_POWER_LEVEL";

	/**
	 * Plain integers 0 to 2, the same values Android's BluetoothGatt uses for its balanced, high
	 * and low-power connection priorities.
	 */
	public static final int CONNECTION_PRIORITY_BALANCED = 0;
	public static final int CONNECTION_PRIORITY_HIGH = 1;
	public static final int CONNECTION_PRIORITY_LOW_POWER = 2;

	//Flags for RegionState
	public static final int REGION_STATE_UNKNOWN = 0;
	public static final int REGION_STATE_INSIDE = 1;
	public static final int REGION_STATE_OUTSIDE = 2;

	public static final int BEACON_PROXIMITY_UNKNOWN = 0;
	public static final int BEACON_PROXIMITY_IMMEDIATE = 1;
	public static final int BEACON_PROXIMITY_NEAR = 2;
	public static final int BEACON_PROXIMITY_FAR = 3;
	
	/**
	 * These are the same numbers as BluetoothAdapter's STATE_OFF, STATE_TURNING_ON, STATE_ON and
	 * STATE_TURNING_OFF, so script code can compare them directly with the state property, which
	 * returns the adapter's own value.
	 */
	public static final int STATE_OFF = 10;
	public static final int STATE_ON = 12;
	public static final int STATE_TURNING_OFF = 13;
	public static final int STATE_TURNING_ON = 11;
	/**
	 * These match Android's write types: 1 is write without response and 2 is the default write
	 * that waits for a response.
	 */
	public static final int CHARACTERISTIC_TYPE_WRITE_WITHOUT_RESPONSE = 1;
	public  static final int CHARACTERISTIC_TYPE_WRITE_WITH_RESPONSE = 2;
	// The encryption-required variants add no property bits
	public  static final int CHAR_PROP_INDICATE_ENCRYPTION_REQUIRED = 0;
	public  static final int CHAR_PROP_NOTIFY_ENCRYPTION_REQUIRED = 0;
	/**
	 * Single-bit flags equal to BluetoothGattCharacteristic's PROPERTY_ values; a characteristic's
	 * properties value is their sum, so a readable, notifying one reports 2 + 16 = 18 and is
	 * tested with a bitwise AND.
	 */
	public static final int CHAR_PROP_BROADCAST = 1;
	public  static final int CHAR_PROP_EXTENDED_PROPERTIES = 128;
	public  static final int CHAR_PROP_INDICATE = 32;
	public  static final int CHAR_PROP_NOTIFY = 16;
	public  static final int CHAR_PROP_READ = 2;
	public  static final int CHAR_PROP_SIGNED_WRITES = 64;
	public  static final int CHAR_PROP_WRITE = 8;
	public  static final int CHAR_PROP_WRITE_WITHOUT_RESPONSE = 4;
	/**
	 * Permission bits equal to BluetoothGattCharacteristic's PERMISSION_ values; NONE is 0 because
	 * no bit is set, and bits combine like the property flags, e.g. readable and writeable gives 1
	 * + 16 = 17.
	 */
	public  static final int CHAR_PERM_NONE = 0;
	public  static final int CHAR_PERM_READABLE = 1;
	public  static final int CHAR_PERM_READ_ENCRYPTED = 2;
	public  static final int CHAR_PERM_WRITEABLE = 16;
	public  static final int CHAR_PERM_WRITE_ENCRYPTED = 32;
	/********** private variables **********/

	// true if pre-release phase has expired
	private final boolean expired = false; 

	// Expiry date for pre-release version
	private final String expiryDate = "2017-06-30";               

	// name of this module
	private final String moduleName = "Acme Widgets Bluetooth Low Energy Module"; 
	/**
	 * Read by logDebug and therefore by log; while it is false, neither writes anything.
	 */
	private static final Boolean debugLogging = false;

	/**
	 * Null until onServiceConnected stores the bound service; every method here that uses it
	 * checks for null first.
	 */
	private ScanService scanService;

	/**
	 * Null on a device without Bluetooth, in which case the state receiver is never registered.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Built in the constructor with a reference back to this module, and registered for
	 * ACTION_STATE_CHANGED only when an adapter exists.
	 */
	private final BluetoothStateReceiver adapterStateReceiver;

	/**
	 * Only stored and returned by the filterDuplicateBeacons property accessors in this class.
	 */
	private boolean filterDuplicateBeacons = false;

	/**
	 * Becomes true as the constructor's last step; before that, sendEvent queues every event even
	 * if a listener exists.
	 */
	private boolean ready = false;

	/**
	 * Events waiting for a listener, in the order they were sent; read and replaced only while
	 * this module's lock is held.
	 */
	private ArrayList<NamedEvent> pendingEvents = new ArrayList<NamedEvent>();

	/**
	 * Set once in the constructor from the runtime class name; when true, startScan, stopScan,
	 * connectPeripheral, cancelPeripheralConnection and createPeripheral do nothing, and
	 * createPeripheral returns null.
	 */
	public Boolean isBeaconsModule;

	/********** constructor **********/

	/**
	 * Constructor. Registers the adapter state receiver and binds the scan service.
	 * @throws Exception if the pre-release version has expired
	 */
	public BluetoothleModule() throws Exception
	{       
		adapterStateReceiver = new BluetoothStateReceiver(this);

		//Check if pre-release version has expired
		if( isExpired() )
		{
			Log.e(BluetoothleModule.logTag,"**************************************************");
			Log.e(BluetoothleModule.logTag,"Acme Widgets Bluetooth Low Energy Module pre-release version expired on 2017-06-30!");
			Log.e(BluetoothleModule.logTag,"Your app will shut down now.");
			Log.e(BluetoothleModule.logTag,"Please purchase the release version of the module");
			Log.e(BluetoothleModule.logTag,"from the AppCelerator Marketplace or contact");
			Log.e(BluetoothleModule.logTag,"Acme Widgets if you continue to see this message.");
			Log.e(BluetoothleModule.logTag,"titanium@acmewidgets.example.");
			Log.e(BluetoothleModule.logTag,"**************************************************");
			throw(new Exception("Pre-release expired!"));
		}

		// True when running as the beacons module subclass
		isBeaconsModule =  this.getClass().getName().equals("com.telvevia.beacons.BeaconsModule");

		// Static hooks through which ScanService and BeaconRegionProxy reach this module; a later
		// module instance overwrites them.
		ScanService.bluetoothModule = this;
		BeaconRegionProxy.setModule(this);

		BluetoothManager bm = (BluetoothManager) TiApplication.getInstance().getSystemService(TiApplication.BLUETOOTH_SERVICE);
		bluetoothAdapter = bm.getAdapter();

		// Without an adapter only a warning is logged; construction still continues and the
		// service is still bound.
		if( bluetoothAdapter != null )
		{
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			TiApplication.getInstance().registerReceiver(adapterStateReceiver, filter);
		}
		else
		{
			Log.w(BluetoothleModule.logTag, "Device does not support Bluetooth!");
		}

		// Binding is asynchronous, so scanService is still null when the constructor returns; a
		// failed bind is only logged and leaves it null.
		bindScanService();
		// Set last so that events sent during construction are queued rather than fired.
		ready = true;
	}

	/**
	 * Fixed byte values from Android's BluetoothGattDescriptor, wrapped in a Titanium buffer, for
	 * writing to a client characteristic configuration descriptor to turn notifications on.
	 */
	@Kroll.getProperty
	public BufferProxy getEnableNotificationValue()
	{
		return new BufferProxy(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	}

	/**
	 * The same pattern, with the value that turns indications on.
	 */
	@Kroll.getProperty
	public BufferProxy getEnableIndicationValue()
	{
		return new BufferProxy(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
	}

	/**
	 * The value that turns either notifications or indications off.
	 */
	@Kroll.getProperty
	public BufferProxy getDisableNotificationValue()
	{
		return new BufferProxy(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	}

	/**
	 * Example: a moduleReady sent before the script adds its moduleReady listener stays queued,
	 * and listenerAdded fires it once that listener is added. The method is synchronized so
	 * queuing here and the flush in listenerAdded never interleave.
	 */
	public synchronized void sendEvent(NamedEvent namedEvent) {
		// Events are queued until the module is ready and a listener exists
		if (ready && this.hasListeners(namedEvent.name))
		{
			this.fireEvent(namedEvent.name, namedEvent.data);
		}
		else 
		{
			pendingEvents.add(namedEvent);
		}
	}

	/**
	 * Holds the lock across the whole batch so a listenerAdded flush cannot run between two of its
	 * events; the nested lock taken by sendEvent is reentrant, so this does not deadlock.
	 */
	public void sendEvents(ArrayList<NamedEvent> events)
	{
		synchronized(this)
		{
			for (NamedEvent namedEvent : events)
			{
				sendEvent(namedEvent);
			}
		}
	}

	@Override
	public void listenerAdded(String name, int count, KrollProxy proxy)
	{
		// Delivers every queued event whose name matches the new listener, in the order it was
		// queued, and keeps the rest. Holding the module lock here and in sendEvent stops a
		// concurrent event from changing pendingEvents mid-loop.
		synchronized (this)
		{
			// Matching events are fired here whatever the value of ready, since a listener for
			// them now exists.
			ArrayList<NamedEvent> remaining = new ArrayList<NamedEvent>();

			for (NamedEvent namedEvent : pendingEvents)
			{
				if (name.equals(namedEvent.name))
				{
					this.fireEvent(namedEvent.name, namedEvent.data);
				}
				else
				{
					remaining.add(namedEvent);
				}
			}

			// Building a new list instead of removing entries while iterating avoids a
			// ConcurrentModificationException from the for-each loop.
			pendingEvents = remaining;
		}
	}

	/**
	 * Clears the app launch target saved by setAppLaunchIntent.
	 */
	@Kroll.method
	public void clearAppLaunchIntent()
	{
		if (scanService == null)
		{
			Log.e(logTag, "Called clearAppLaunchIntent too early! Wait for moduleReady event!");		
		}
		else
		{
			scanService.clearAppLaunchTarget();
		}
	}

	/**
	 * Saves the package and class of the activity the scan service should launch.
	 */
	@Kroll.method
	public void setAppLaunchIntent(@Kroll.argument(optional = true) HashMap kargs)
	{
		if (scanService == null)
		{
			Log.e(logTag, "Called setAppLaunchIntent too early! Wait for moduleReady event!");		
		}
		else
		{
			String packageName = ArgUtils.getArg(String.class, "packageName", kargs);
			String className = ArgUtils.getArg(String.class, "className", kargs);
			// Both names are required; if either is missing, nothing is saved and any target saved
			// earlier stays as it was.
			if ((packageName != null) && (className != null))
			{
				scanService.saveAppLaunchTarget(packageName, className);
			}
			else
			{
				Log.e(logTag, "packageName and className are mandatory parameters to setAppLaunchIntent");
			}
		}
	}

	/**
	 * Sets the scan and scan pause periods of the scan service.
	 */
	@Kroll.method
	public void setScanTimers(@Kroll.argument(optional = true) HashMap kargs)
	{
		if (scanService == null)
		{
			Log.e(logTag, "Called setScanTimers too early! Wait for moduleReady event!");		
		}
		else
		{
			Integer scanPeriod = ArgUtils.getArg(Integer.class, "scanPeriod", kargs);
			Integer scanPausePeriod = ArgUtils.getArg(Integer.class, "scanPausePeriod", kargs);

			// Both periods are required; if either is missing, setScanPeriods is not called and
			// the service keeps its current periods.
			if ((scanPeriod != null) && (scanPausePeriod != null))
			{
				scanService.setScanPeriods(scanPeriod, scanPausePeriod);
			}
			else
			{
				Log.e(logTag, "scanPeriod and scanPausePeriod are mandatory parameters to setScanTimers");
			}
		}
	}

	@Kroll.method
	public boolean isSupported()
	{
		// Checks the declared hardware feature, not the adapter state, so this can be true while
		// Bluetooth is switched off.
		PackageManager packageManager = TiApplication.getInstance().getPackageManager();

		return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@Kroll.method
	public boolean enable()
	{
		// Returns the adapter's answer to the request, not whether Bluetooth is already on; the
		// actual change is reported later through the state receiver.
		return bluetoothAdapter.enable();
	}

	@Kroll.method
	public boolean disable()
	{
		return bluetoothAdapter.disable();
	}

	// The expiry check is disabled in this build
	private boolean isExpired()
	{
		return false;
	}


	@Kroll.getProperty
	public boolean isEnabled()
	{
		// Reads the adapter directly on each call rather than tracking broadcasts.
		return bluetoothAdapter.isEnabled();
	}

	/**
	 * Expands a short Bluetooth UUID into the standard base UUID and upper-cases the result. A
	 * 2-character value fills characters 6 to 7: "0A" gives 000000 + 0A +
	 * -0000-1000-8000-00805F9B34FB = 0000000A-0000-1000-8000-00805F9B34FB. A 4-character value
	 * fills characters 4 to 7: "180d" gives 0000180D-0000-1000-8000-00805F9B34FB. Any other length
	 * is returned as it is, only upper-cased.
	 */
	public static String toFullUuid(String uuidString)
	{
		String result;
		if (uuidString.length() == 2)
		{
			result =  "00000000-0000-1000-8000-00805F9B34FB".substring(0, 6) + 
			uuidString + 
			"00000000-0000-1000-8000-00805F9B34FB".substring(8, "00000000-0000-1000-8000-00805F9B34FB".length());
		}
		else if (uuidString.length() == 4)
		{
			result = "00000000-0000-1000-8000-00805F9B34FB".substring(0, 4) + 
			uuidString + 
			"00000000-0000-1000-8000-00805F9B34FB".substring(8, "00000000-0000-1000-8000-00805F9B34FB".length());
		}
		else
		{
			result = uuidString;
		}
		return result.toUpperCase();
	}

	@Kroll.method
	public void startScan(@Kroll.argument(optional = true) HashMap kargs)
	{
		if (!isBeaconsModule)
		{
			if (scanService == null)
			{
				Log.e(logTag, "Called startScan too early! Wait for moduleReady event!");		
			}
			else
			{
				// Without a UUIDs entry an unfiltered scan starts. Otherwise the entry must be an
				// array, and each string element is expanded with toFullUuid and parsed.
				// Non-string elements are skipped with a warning, so an array with none left still
				// starts a service-filtered scan with an empty UUID array. A string that is not a
				// valid UUID after expansion makes UUID.fromString throw, and no scan starts.
				if ((kargs == null) || (kargs.get("UUIDs") == null))
				{
					scanService.startGeneralScan();             
				}
				else
				{
					// A non-array value only logs a warning; no scan of any kind is started.
					if (!(kargs.get("UUIDs") instanceof Object[]))
					{
						Log.w(logTag, "startScan UUIDs parameter must be array of strings.");					
					}
					else
					{
						Object[] UUIDs = (Object[]) kargs.get("UUIDs");
						ArrayList<UUID> uuidCollection = new ArrayList<UUID>();
						for (Object UUIDObject: UUIDs)
						{
							if (!(UUIDObject instanceof String))
							{
								Log.w(logTag, "startScan UUIDs parameter must be array of strings.");					
							}
							else
							{
								String UUIDString = (String) UUIDObject;
								uuidCollection.add(UUID.fromString(toFullUuid(UUIDString)));
							}
						}
						scanService.startGeneralScanForServices(uuidCollection.toArray(new UUID[uuidCollection.size()]));
					}
				}
			}
		}
	}

	@Kroll.method
	public void stopScan()
	{
		if (!isBeaconsModule)
		{
			if (scanService == null)
			{
				Log.e(logTag, "Called stopScan too early! Wait for moduleReady event!");		
			}
			else
			{
				scanService.stopGeneralScan();
			}
		}
	}

	@Kroll.method
	public void connectPeripheral(@Kroll.argument(optional = true) HashMap kargs)
	{
		if (!isBeaconsModule)
		{
			if ((kargs == null) || (kargs.get("peripheral") == null))
			{
				Log.e(logTag, "'peripheral' is a mandatory parameter to connectPeripheral.");		
			}
			else
			{
				if (!(kargs.get("peripheral") instanceof PeripheralProxy))
				{
					Log.e(logTag, "'peripheral' parameter to connectPeripheral must be a Peripheral object.");					
				}
				else
				{
					PeripheralProxy peripheral = (PeripheralProxy) kargs.get("peripheral");
					// autoConnect is optional and defaults to false; any value that is present is
					// converted with TiConvert.toBoolean before the peripheral is handed this
					// module.
					Boolean autoConnect = false;
					if (kargs.get("autoConnect") != null)
					{
						autoConnect = TiConvert.toBoolean(kargs.get("autoConnect"));
					}
					peripheral.connect(this, autoConnect);
				}
			}
		}
	}

	@Kroll.method
	public void cancelPeripheralConnection(PeripheralProxy peripheral)
	{
		if (!isBeaconsModule)
		{
			peripheral.disconnect();
		}
	}

	@Kroll.method
	public void retrievePeripherals()
	{
		if (isBeaconsModule)
		{
		}
	}

	/**
	 * Returns a new empty array on every call; this class collects no identifiers.
	 */
	@Kroll.getProperty
	public Object[] getRestoredCentralManagerIdentifiers()
	{
		return new Object[0];
	}

	@Kroll.getProperty
	public Object[] getRestoredPeripheralManagerIdentifiers()
	{
		return new Object[0];
	}

	@Kroll.getProperty
	public boolean getWasLocationLaunch()
	{
		return false;
	}

	/**
	 * Returns the adapter's raw state, one of the STATE_ constants above.
	 */
	@Kroll.getProperty
	public synchronized int getState()
	{
		return bluetoothAdapter.getState();
	}

	@Kroll.method
	public PeripheralProxy createPeripheral(@Kroll.argument(optional = true) HashMap kargs)
	{
		if (!isBeaconsModule)
		{
			String address = ArgUtils.getArg(String.class, "address", kargs);
			if (address != null)
			{
				// Android's getRemoteDevice throws IllegalArgumentException for a string that is
				// not a valid hardware address of the form 00:11:22:AA:BB:CC; a null device falls
				// through to the null return.
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				if (device != null)
				{
					return new PeripheralProxy(this, device);
				}
			}
			else
			{
				Log.e(logTag, "Address is a mandatory parameter to createPeripheral.");		
			}
		}
		return null;
	}

	@Kroll.method
	public void startRegionMonitoring(@Kroll.argument(optional = true) HashMap kargs)
	{
		logDebug("Entering startRegionMonitoring");

		if (scanService == null)
		{
			Log.e(logTag, "Called startRegionMonitoring too early! Wait for moduleReady event!");			
		}
		else
		{
			BeaconRegionProxy beaconRegion = ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", kargs);

			if (beaconRegion == null)
			{
				Log.e(logTag, "beaconRegion is a mandatory parameter to startRegionMonitoring.");	
			}
			else
			{
				scanService.startMonitoring(beaconRegion);
				logDebug("Exiting startRegionMonitoring");
			}
		}
	}

	@Kroll.method
	public void stopRegionMonitoring(@Kroll.argument(optional = true) HashMap kargs)
	{		
		logDebug("Entering stopRegionMonitoring");

		if (scanService == null)
		{
			Log.e(logTag, "Called stopRegionMonitoring too early! Wait for moduleReady event!");		
		}
		else
		{
			// A missing argument or missing beaconRegion key stops monitoring of every region. A
			// key that is present but does not yield a region logs an error, stops nothing and
			// skips the exit debug line.
			if ((kargs == null) || (!kargs.containsKey("beaconRegion")))
			{
				scanService.stopMonitoringAll();
			}
			else
			{
				BeaconRegionProxy beaconRegion = ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", kargs);			
				if (beaconRegion == null)
				{
					Log.e(logTag, "beaconRegion is a mandatory parameter to stopRegionMonitoring.");	
					return;
				}

				scanService.stopMonitoring(beaconRegion);
			}
			logDebug("Exiting stopRegionMonitoring");
		}
	}

	@Kroll.method
	public void requestRegionState(@Kroll.argument(optional = true) HashMap kargs)
	{
		logDebug("Entering requestRegionState");

		if (scanService == null)
		{
			Log.e(logTag, "Called requestRegionState too early! Wait for moduleReady event!");		
		}
		else
		{
			BeaconRegionProxy region = ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", kargs);
			if (region == null)
			{
				Log.e(BluetoothleModule.logTag, "beaconRegion is a mandatory parameter to requestRegionState.");
			}
			else
			{
				// The scanService check above only gates readiness; the region itself fires its
				// current state.
				region.fireStateUpdated();
				logDebug("Exiting requestRegionState");
			}
		}
	}

	@Kroll.method
	public void retrieveMonitoredRegions()
	{
		// Fires through fireEvent directly, bypassing the pendingEvents queue, so the event is
		// lost if no listener exists yet. Before the service is bound, getMonitoredRegions returns
		// null and the event carries no beaconRegions key.
		KrollDict event = new KrollDict();
		Object[] regions = getMonitoredRegions();
		if (regions != null)
		{
			event.put("beaconRegions", regions);
		}
		this.fireEvent("retrievedMonitoredRegions", event);
	}

	@Kroll.getProperty
	public Object[] getMonitoredRegions()
	{
		// Null rather than an empty array before the service is bound.
		return scanService == null ? null : scanService.getMonitoredRegions().toArray();
	}

	@Kroll.method
	public void startRangingBeacons(@Kroll.argument(optional = true) HashMap kargs)
	{
		logDebug("Entering startRangingBeacons");

		if (scanService == null)
		{
			Log.e(logTag, "Called startRangingBeacons too early! Wait for moduleReady event!");		
		}
		else
		{
			BeaconRegionProxy beaconRegion = ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", kargs);

			if (beaconRegion == null)
			{
				Log.e(logTag, "beaconRegion is a mandatory parameter to startRangingBeacons.");	
			}
			else
			{
				scanService.startRanging(beaconRegion);
				logDebug("Exiting startRangingBeacons");
			}
		}
	}

	@Kroll.method
	public void stopRangingBeacons(@Kroll.argument(optional = true) HashMap kargs)
	{		
		logDebug("Entering stopRangingBeacons");

		if (scanService == null)
		{
			Log.e(logTag, "Called stopRegionMonitoring too early! Wait for moduleReady event!");		
		}
		else
		{
			// Same rules as stopRegionMonitoring, except that the type is checked here with
			// instanceof and a wrong value logs a warning rather than an error.
			if ((kargs == null) || (!kargs.containsKey("beaconRegion")))
			{
				scanService.stopRangingAll();
			}
			else
			{
				Object beaconRegion = kargs.get("beaconRegion");			
				if (!(beaconRegion instanceof BeaconRegionProxy))
				{
					Log.w(logTag, "beaconRegion parameter must be of type BeaconRegion.");	
					return;
				}

				scanService.stopRanging((BeaconRegionProxy) beaconRegion);
			}
			logDebug("Exiting stopRangingBeacons");
		}
	}

	@Kroll.getProperty
	public Object[] getRangedRegions()
	{
		// Null before the service is bound, like getMonitoredRegions.
		return scanService == null ? null : scanService.getRangedRegions().toArray();
	}

	@Kroll.method
	public BeaconRegionProxy createBeaconRegion(@Kroll.argument(optional = true) HashMap kargs)
	{
		BeaconRegionProxy beaconRegion = null;
		// identifier and UUID are required, and a missing one logs an error and returns null.
		// major and minor are optional and stay null when absent; BeaconRegionProxy receives them
		// as they are.
		if ((kargs == null) || (!kargs.containsKey("identifier")))
		{
			Log.e(logTag, "Beacon region needs identifier!");		
		} 
		else if (!kargs.containsKey("UUID")) 
		{
			Log.e(logTag, "Beacon region needs UUID!");					
		}
		else
		{
			Integer major = null;
			if (kargs.containsKey("major"))
			{
				major = TiConvert.toInt(kargs.get("major"));
			}
			Integer minor = null;
			if (kargs.containsKey("minor"))
			{
				minor = TiConvert.toInt(kargs.get("minor"));
			}
			beaconRegion = new BeaconRegionProxy((String) kargs.get("identifier"), (String) kargs.get("UUID"), major, minor);
		}
		return beaconRegion;
	}

	@Kroll.getProperty
	public boolean getFilterDuplicateBeacons()
	{
		return filterDuplicateBeacons;
	}

	@Kroll.setProperty
	public void setFilterDuplicateBeacons(boolean newValue)
	{
		this.filterDuplicateBeacons = newValue;
	}

	@Kroll.method
	public boolean isAppLaunchConfigured()
	{
		// Before the service is bound, an error is logged and false is returned.
		if (scanService == null)
		{
			Log.e(logTag, "Called isAppLaunchConfigured too early! Wait for moduleReady event!");
			return false;
		}
		return scanService.isAppLaunchRequested();
	}

	@Kroll.method
	public BeaconProxy createBeacon(@Kroll.argument(optional = true) HashMap kargs)
	{
		BufferProxy advertData = ArgUtils.getArg(BufferProxy.class, "rawAdvertisementData", kargs);
		Integer rssi = ArgUtils.getArg(Integer.class, "RSSI", kargs);

		// Both are required; if either is missing, an error is logged and null is returned without
		// parsing.
		if ((advertData == null) || (rssi == null))
		{
			Log.e(logTag, "rawAdvertisementData and RSSI are mandatory parameters of createBeacon");
			return null;
		}

		return BeaconProxy.fromAdvertisementData(advertData.getBuffer(), rssi);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		// The scan service runs in this process, so its binder can be cast
		// directly to get the service object.
		ScanService.LocalBinder binder = (ScanService.LocalBinder) service;
		scanService = binder.getService();
		// Sent through sendEvent so that, if the script adds its moduleReady listener only after
		// the service connects, the event is queued rather than lost.
		sendEvent(new NamedEvent("moduleReady", null));
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{	
	}

	public boolean bindScanService()
	{
		boolean serviceBound = false;
		try 
		{
			Context context = TiApplication.getInstance().getApplicationContext();
			// BIND_AUTO_CREATE creates the service if it is not running, and the application
			// context keeps the binding independent of any activity. The method returns false if
			// Android refuses the bind or throws SecurityException; the constructor ignores the
			// result.
			serviceBound = context.bindService(new Intent(context, ScanService.class), this, Context.BIND_AUTO_CREATE);
			if (!serviceBound)
			{
				Log.e(BluetoothleModule.logTag, "Scan Service could not be bound.");				
			}
		}
		catch (SecurityException se)
		{
			Log.e(BluetoothleModule.logTag, "Scan Service could not be bound. SecurityException: " + se);
		}

		return serviceBound;			
	}

	public static void logDebug(String message)
	{
		if (debugLogging)
		{
			Log.d(BluetoothleModule.logTag, message);
		}
	}

	/**
	 * Goes through logDebug, so the same debugLogging flag silences it.
	 */
	public static void log(String message)
	{
		logDebug(message);
	}
}
