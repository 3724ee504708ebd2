/*
 * Runs Bluetooth LE scanning as an Android service that serves both general peripheral discovery
 * and beacon region monitoring and ranging through one shared scan callback. Regions live in
 * observedRegions, which the public methods change and the background BeaconDetectTask reads, so
 * both lock on the set. Beacon scanning runs in timed cycles driven by handler callbacks: scan for
 * scanPeriod, stop, end each region's cycle, pause for pausePeriod, then start again. Monitored
 * regions and an app launch target are kept in SharedPreferences, so a service created without the
 * module can restore monitoring, and launchAppWithEvent can start the saved activity.
 */
package com.telvevia.bluetoothle;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ti.modules.titanium.BufferProxy;

public class ScanService extends Service {
	/**
	 * Static so it can be set before the service exists; when null at creation the service treats
	 * itself as standalone, and onLeScan and reportSdkException send their events through it.
	 */
	public static BluetoothleModule bluetoothModule;
	private static final String TAG = "BluetoothLEModule";
	private static final String PREFS_NAME = "BLEScanService";
  private static final String BEACON_UUID_CONFLICT_WARNING = "Scanning with service UUIDs is not compatible with beacon monitoring!";

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * beaconScanning stays true through the pauses between cycles; scanPaused marks that gap so
	 * startBeaconScan can tell a resume from a duplicate start.
	 */
	private boolean beaconScanning;
	private boolean generalScanning;
	/**
	 * Set while the running general scan passes service UUIDs to the platform; startBeaconScan
	 * refuses to run in that state.
	 */
	private boolean filteredByUuids;
	private boolean scanPaused;
	/**
	 * Holds every region that is monitored, ranged or both, with one entry per equal region
	 * carrying both flags; an entry is dropped only when neither flag remains.
	 */
	private HashSet<BeaconRegionProxy> observedRegions = new HashSet<BeaconRegionProxy>();
	/**
	 * Bound to the looper of the thread that constructs the service; the cycle-end and resume
	 * callbacks run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Milliseconds: with the defaults each beacon cycle scans for 1100 ms, and a zero pause
	 * restarts the next cycle immediately.
	 */
	private static final long DEFAULT_SCAN_PERIOD = 1100;
	private static final long DEFAULT_PAUSE_PERIOD = 0;
	private long scanPeriod = DEFAULT_SCAN_PERIOD;
	private long pausePeriod = DEFAULT_PAUSE_PERIOD;

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients can call public methods on the published class here.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// We must return false so that onRebind() doesn't get called later when
		// a new client binds.
		return false;
	}

	public class LocalBinder extends Binder {
		public ScanService getService() {
			return ScanService.this;
		}
	}

	/**
	 * True only when both parts of the target written by saveAppLaunchTarget are present.
	 */
	public boolean isAppLaunchRequested() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		String packageName = preferences.getString("packageName", null);
		String className = preferences.getString("className", null);
		return packageName != null && className != null;
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Restarting a running beacon scan cancels the pending cycle callbacks, so the new periods
	 * take effect at once rather than after the current cycle.
	 */
	public void setScanPeriods(long scanPeriod, long scanPausePeriod) {
		boolean scanRunning = beaconScanning;
		if (scanRunning) {
			stopBeaconScan();
		}
		this.scanPeriod = scanPeriod;
		this.pausePeriod = scanPausePeriod;
		if (scanRunning) {
			startBeaconScan();
		}
	}

	@Override
	public void onCreate() {
      BeaconRegionProxy.scanService = this;
			BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();

			// A null module means nothing in this process has set it yet; regions are then
			// restored only when a launch target was saved, otherwise the service stops itself.
			if (bluetoothModule == null) {
				BluetoothleModule.logDebug("ScanService started standalone.");
				if (isAppLaunchRequested()) {
					restoreMonitoredRegions();
				} else {
					BluetoothleModule.logDebug("App launch not requested; exiting.");
					stopSelf();
				}
			} else {
				BluetoothleModule.logDebug("ScanService started from app.");
			}
	}

	/**
	 * Rebuilds monitoring from the JSON array written by saveMonitoredRegions, passing null for
	 * the constructor's last two arguments; startMonitoring re-saves the list and starts the
	 * beacon scan on the first region. A malformed entry ends the loop, leaving the regions before
	 * it restored.
	 */
	private void restoreMonitoredRegions() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		// Defaults to an empty array, so a first run restores nothing.
		String regionsAsJSONString = preferences.getString("monitoredRegions",
				"[]");

		JSONArray regionsJSON = null;
		try {
			regionsJSON = new JSONArray(regionsAsJSONString);
			for (int i = 0; i < regionsJSON.length(); i++) {
				JSONObject regionJSON = regionsJSON.getJSONObject(i);
				BeaconRegionProxy region = new BeaconRegionProxy(
						regionJSON.getString("identifier"),
						regionJSON.getString("uuid"), null, null);
				startMonitoring(region);
			}
		} catch (JSONException e) {
			Log.e(TAG,
					"Saved monitored regions have invalid format!");
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		return START_STICKY; // Keep running in background, restart if OOM
								// killed.
	}

	@Override
	public void onDestroy() {
		// Order matters: stopGeneralScan restarts the beacon scan when regions remain, so the
		// beacon stop must come after it to leave no scan running and no cycle callback pending.
		stopGeneralScan();
		stopBeaconScan();
	}

	/**
	 * Equality comes from BeaconRegionProxy.equals, so the stored instance may be a different
	 * object from the caller's, with its own monitoring and ranging flags.
	 */
	private BeaconRegionProxy findStoredRegion(BeaconRegionProxy region) {
		synchronized (observedRegions) {
			for (BeaconRegionProxy observedRegion : observedRegions) {
				if (observedRegion.equals(region)) {
					return observedRegion;
				}
			}
		}

		return null;
	}

	/**
	 * commit writes synchronously, so the target is stored before this returns.
	 */
	public void saveAppLaunchTarget(String packageName, String className) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("packageName", packageName);
		editor.putString("className", className);
		editor.commit();
	}

	public void clearAppLaunchTarget() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("packageName");
		editor.remove("className");
		editor.commit();
	}

	/**
	 * Does nothing when no target is saved; the event name travels to the activity as the
	 * "eventName" extra.
	 */
	public void launchAppWithEvent(String eventName) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		String packageName = preferences.getString("packageName",
				null);
		String className = preferences.getString("className", null);
		
		if (packageName != null && className != null) {
			Intent launchIntent = new Intent();
			// The class is resolved relative to the package: package "a.b" with class "Main"
			// targets "a.b.Main".
			launchIntent.setComponent(new ComponentName(packageName, packageName + "." + className));
			// Required because a Service has no activity task to start the activity in.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("eventName", eventName);
			startActivity(launchIntent);
		}
	}

	/**
	 * Only regions with the monitoring flag are written, so ranged-only regions are not restored
	 * after a restart.
	 */
	private void saveMonitoredRegions() {
		JSONArray regionsJSON = new JSONArray();
		synchronized (observedRegions) {
			for (BeaconRegionProxy r : observedRegions) {
				if (r.isMonitoring()) {
					JSONObject regionJSON = new JSONObject();
					try {
						regionJSON.put("uuid", r.getUUID());
						regionJSON.put("identifier", r.getIdentifier());
						regionsJSON.put(regionJSON);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("monitoredRegions", regionsJSON.toString());
		editor.commit();
	}

	/**
	 * A stored equal region is replaced by the caller's object, which inherits its ranging flag,
	 * so monitoring and ranging the same region share one set entry.
	 */
	public void startMonitoring(BeaconRegionProxy region) {
		BeaconRegionProxy storedEquivalent = findStoredRegion(region);
		if (storedEquivalent != null) {
			synchronized (observedRegions) {
				observedRegions.remove(storedEquivalent);
			}
			if (storedEquivalent.isRanging()) {
				region.setRanging(true);
			}
		}

		synchronized (observedRegions) {
			observedRegions.add(region);
		}
		region.setMonitoring(true);
		saveMonitoredRegions();
		if (!beaconScanning) {
			startBeaconScan();
		}
	}

	public void stopMonitoring(BeaconRegionProxy region) {
		// contains uses BeaconRegionProxy equality, so the caller's object and the stored one can
		// differ; both get monitoring cleared.
		if (observedRegions.contains(region)) {
			BeaconRegionProxy storedEquivalent = findStoredRegion(region);
			synchronized (observedRegions) {
				observedRegions.remove(storedEquivalent);
			}
			storedEquivalent.setMonitoring(false);
			region.setMonitoring(false);
			// A region that is still ranged stays observed, now as the caller's object carrying
			// the ranging flag.
			if (storedEquivalent.isRanging()) {
				region.setRanging(true);
				synchronized (observedRegions) {
					observedRegions.add(region);
				}
			}
			saveMonitoredRegions();
			// Scanning stops only once no region is monitored or ranged.
			if (beaconScanning && observedRegions.size() == 0) {
				stopBeaconScan();
			}
		} else {
			Log.w(TAG, "Tried to stop monitoring for unmonitored region.");
		}
	}

	/**
	 * Returns a new list, so the caller can keep it while the set changes.
	 */
	public ArrayList<BeaconRegionProxy> getMonitoredRegions() {
		ArrayList<BeaconRegionProxy> result = new ArrayList<BeaconRegionProxy>();

		for (BeaconRegionProxy regionProxy : this.observedRegions) {
			if (regionProxy.isMonitoring()) {
				result.add(regionProxy);
			}
		}

		return result;
	}

	/**
	 * Regions still ranged keep their entry with monitoring cleared; removal waits until after the
	 * loop because removing inside a for-each over a HashSet throws
	 * ConcurrentModificationException.
	 */
	public void stopMonitoringAll() {
		ArrayList<BeaconRegionProxy> removables = new ArrayList<BeaconRegionProxy>();
		synchronized (observedRegions) {
			for (BeaconRegionProxy region : observedRegions) {
				region.setMonitoring(false);
				if (!region.isRanging()) {
					removables.add(region);
				}
			}

			for (BeaconRegionProxy region : removables) {
				observedRegions.remove(region);
			}
		}
		saveMonitoredRegions();
		if (beaconScanning && observedRegions.size() == 0) {
			stopBeaconScan();
		}
	}

	/**
	 * Same swap as startMonitoring with the flags reversed; ranging is not persisted, so nothing
	 * is saved here.
	 */
	public void startRanging(BeaconRegionProxy region) {
		BeaconRegionProxy storedEquivalent = findStoredRegion(region);
		if (storedEquivalent != null) {
			synchronized (observedRegions) {
				observedRegions.remove(storedEquivalent);
			}
			if (storedEquivalent.isMonitoring()) {
				region.setMonitoring(true);
			}
		}

		synchronized (observedRegions) {
			observedRegions.add(region);
		}
		region.setRanging(true);
		if (!beaconScanning) {
			startBeaconScan();
		}
	}

	public void stopRanging(BeaconRegionProxy region) {
		BluetoothleModule.logDebug("Entering stopRangingBeaconsInRegion");
		BluetoothleModule.logDebug("mObservedBeaconRegions.size(): "
				+ observedRegions.size());
		// Mirrors stopMonitoring: a region that is still monitored is re-added as the caller's
		// object and the saved list is rewritten.
		if (observedRegions.contains(region)) {
			BeaconRegionProxy storedEquivalent = findStoredRegion(region);
			synchronized (observedRegions) {
				observedRegions.remove(storedEquivalent);
			}
			storedEquivalent.setRanging(false);
			region.setRanging(false);
			if (storedEquivalent.isMonitoring()) {
				region.setMonitoring(true);
				synchronized (observedRegions) {
					observedRegions.add(region);
				}
				saveMonitoredRegions();
			}

			if (beaconScanning && observedRegions.size() == 0) {
				stopBeaconScan();
			}
		} else {
			Log.w(TAG, "Tried to stop ranging for unranged region.");
		}
		BluetoothleModule.logDebug("mObservedBeaconRegions.size(): "
				+ observedRegions.size());
		BluetoothleModule.logDebug("Exiting stopRangingBeaconsInRegion");
	}

	public ArrayList<BeaconRegionProxy> getRangedRegions() {
		ArrayList<BeaconRegionProxy> result = new ArrayList<BeaconRegionProxy>();

		for (BeaconRegionProxy regionProxy : this.observedRegions) {
			if (regionProxy.isRanging()) {
				result.add(regionProxy);
			}
		}

		return result;
	}

	/**
	 * Counterpart of stopMonitoringAll; nothing is saved because the persisted list holds only
	 * monitored regions.
	 */
	public void stopRangingAll() {
		BluetoothleModule.logDebug("Entering stopRangingAll");
		ArrayList<BeaconRegionProxy> removables = new ArrayList<BeaconRegionProxy>();
		synchronized (observedRegions) {
			for (BeaconRegionProxy region : observedRegions) {
				region.setRanging(false);
				if (!region.isMonitoring()) {
					removables.add(region);
				}
			}

			for (BeaconRegionProxy region : removables) {
				observedRegions.remove(region);
			}
		}

		if (beaconScanning && observedRegions.size() == 0) {
			stopBeaconScan();
		}
		BluetoothleModule.logDebug("Exiting stopRangingAll");
	}

	/**
	 * Serves both to begin beacon scanning and, from the handler, to begin each new cycle. Each
	 * call first posts the cycle end scanPeriod ms ahead, where the scan stops, scanPaused is set,
	 * every region finishes its cycle, and this method runs again after pausePeriod or at once.
	 * With the defaults that gives back-to-back cycles of 1100 ms.
	 */
	private void startBeaconScan() {
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth adapter was not initialized!");
			return;
		}

    // A UUID-filtered scan reports only devices advertising those services, so beacon scanning
    // does not start beside it.
    if (generalScanning && filteredByUuids) {
      Log.w(TAG, BEACON_UUID_CONFLICT_WARNING);
      return;
    }

		// Stops scanning after a predefined scan period.
		if (scanPeriod > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skips the cycle end if beacon scanning was stopped in the meantime.
					if (beaconScanning) {
	          try {													
	          	bluetoothAdapter.stopLeScan(scanCallback);
	          }
	          catch (NullPointerException e) {
	            reportSdkException("SDK exception in ScanService.java during defensive stopLeScan", e);
	          }
						// Lets the next startBeaconScan get past its already-running guard, since
						// beaconScanning stays true through the pause.
						scanPaused = true;
						BluetoothleModule.logDebug("Finishing scan cycle for "
								+ observedRegions.size() + " observed regions");
						// Held while iterating because BeaconDetectTask walks the same set on a
						// background thread.
						synchronized (observedRegions) {
							for (BeaconRegionProxy region : observedRegions) {
								region.finishScanCycle();
							}
						}
	
						// Resumes scanning after a pause period, or...
						if (pausePeriod > 0) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (beaconScanning) { // Resume unless we
																				// got cancelled
										startBeaconScan();
									}
								}
							}, pausePeriod);
						} else {
							// ... start immediately if pause period is zero.
							startBeaconScan();
						}
					}
				}
			}, scanPeriod);
		}

		// A call while scanning and not paused is a duplicate and returns; a call during the pause
		// resumes the scan.
		if (beaconScanning && !scanPaused) {
			BluetoothleModule
					.logDebug("Tried to start beacon scan while it was running.");
			return;
		} else {
			beaconScanning = true;
			scanPaused = false;

			try {
				if (bluetoothAdapter != null) {
					try {
						if (bluetoothAdapter.isEnabled()) {
							// Stopping first clears any existing registration of the shared
							// callback, such as one from a running general scan, before
							// startLeScan registers it again.
							bluetoothAdapter.stopLeScan(scanCallback);
							bluetoothAdapter.startLeScan(scanCallback);
						} else {
							Log.w(TAG, "Bluetooth is disabled, cannot scan.");
						}
					}
                    catch (NullPointerException e) {
                    	reportSdkException("SDK exception in ScanService.java during scan restart.", e);
                    }
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception during Bluetooth scan.");
			}
		}
	}

	/**
	 * removeCallbacksAndMessages(null) drops every pending handler message, so both the cycle-end
	 * and the resume callbacks are cancelled even when no scan is running.
	 */
	private void stopBeaconScan() {
		BluetoothleModule.logDebug("Entering stopBeaconScan");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		if (bluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth adapter was not initialized!");
			return;
		}

		if (beaconScanning) {
        try
        {	
        	bluetoothAdapter.stopLeScan(scanCallback);
        }
        catch(NullPointerException e) {
        	reportSdkException("SDK exception in ScanService.java during stopBeaconScan:stopLeScan.", e);
        }
			beaconScanning = false;
			// The stopLeScan above also ended general discovery because both use scanCallback, so
			// that callback is registered again here.
			if (generalScanning) {
				try
				{						
					bluetoothAdapter.startLeScan(scanCallback);
				}
			  catch(NullPointerException e) {
			     reportSdkException("SDK exception in ScanService.java during stopBeaconScan:startLeScan.", e);
			  }
			}
		}
		BluetoothleModule.logDebug("Exiting stopBeaconScan");
	}
	
	/**
	 * One callback serves both scan kinds: a result becomes a discoveredPeripheral event while a
	 * general scan is on, and a BeaconDetectTask while beacon scanning is on, so one advertisement
	 * can feed both.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			BluetoothleModule.logDebug("Entering onLeScan; general scan: "
					+ generalScanning + " beacon scan: " + beaconScanning);

			if (generalScanning) {
				KrollDict jsEvent = new KrollDict();
				jsEvent.put("peripheral", new PeripheralProxy(bluetoothModule,
						device));
				jsEvent.put("RSSI", rssi);
				jsEvent.put("rawAdvertisementData", new BufferProxy(scanRecord));
				// Sent empty; the record bytes reach JavaScript only through rawAdvertisementData.
				KrollDict advertisementData = new KrollDict();
				jsEvent.put("advertisementData", advertisementData);
				bluetoothModule.fireEvent("discoveredPeripheral", jsEvent);
			}

			if (beaconScanning) {
				new BeaconDetectTask().execute(new ScanData(scanRecord, rssi)); // queues on
				                                                       // the default
				                                                       // background
																							 // executor
																						   // (serial)
			}
		}
	};

	/**
	 * Bundles one scan result into the single parameter type that AsyncTask.execute takes.
	 */
	private class ScanData {
		public int rssi;
		public byte[] scanRecord;

		public ScanData(byte[] scanRecord, int rssi) {
			this.rssi = rssi;
			this.scanRecord = scanRecord;
		}
	}

	/**
	 * Parses a scan record off the calling thread; a null result from BeaconProxy.fromScanRecord
	 * is dropped.
	 */
	private class BeaconDetectTask extends AsyncTask<ScanData, Void, Void> {
		@Override
		protected Void doInBackground(ScanData... params) {
			ScanData scanData = params[0];

			BeaconProxy beaconProxy = BeaconProxy.fromScanRecord(scanData.scanRecord,
					scanData.rssi);
			if (beaconProxy != null) {
				BluetoothleModule.logDebug("Beacon detected :"
						+ beaconProxy.getUUID() + " "
						+ beaconProxy.getMajor() + " "
						+ beaconProxy.getMinor() + " accuracy: "
						+ beaconProxy.getAccuracy() + " proximity: "
						+ beaconProxy.getProximity());
				synchronized (observedRegions) { // For thread safety.
					for (BeaconRegionProxy beaconRegionProxy : observedRegions) {
						// A beacon is recorded in every region it matches, so overlapping regions
						// each see it.
						if (beaconRegionProxy.matches(beaconProxy)) {
							beaconRegionProxy.recordBeacon(beaconProxy);
						}
					}
				}
			}

			return null;
		}

	}

	/**
	 * Does nothing when a general scan is already on, even a UUID-filtered one, so an existing
	 * filter stays. While beacon scanning runs the callback is already registered, and setting
	 * generalScanning is enough to start discovery events.
	 */
	public void startGeneralScan() {
		if (!generalScanning) {
			generalScanning = true;
			filteredByUuids = false;
			if (!beaconScanning) {
				try
				{			
					bluetoothAdapter.startLeScan(scanCallback);
				}
			  catch(NullPointerException e) {
			     reportSdkException("SDK exception in ScanService.java during startGeneralScan:startLeScan.", e);
			  }
			}
		}
	}
	
  /**
   * Observed regions stop being scanned while this filtered scan runs; beacon scanning resumes
   * only through stopGeneralScan.
   */
  public void startGeneralScanForServices(UUID[] serviceUuids) {
    if (beaconScanning) {
      Log.w(TAG, BEACON_UUID_CONFLICT_WARNING);
      // stopBeaconScan would restart an unfiltered general scan if one was on; it is stopped
      // below before the filtered scan starts.
      stopBeaconScan(); // Resumes general scan
    }
    generalScanning = true;
    filteredByUuids = true;
    
		try
		{
			// A running general scan holds the shared callback, which the platform won't register twice.
			bluetoothAdapter.stopLeScan(scanCallback);
			bluetoothAdapter.startLeScan(serviceUuids, scanCallback);
		}
        catch(NullPointerException e) {
        reportSdkException("SDK exception in ScanService.java during startGeneralScan(serviceUuids):startLeScan.", e);
	    }
	}

	/**
	 * The stopLeScan below also ends any beacon scan sharing the callback, so when regions remain,
	 * stopBeaconScan clears state and pending callbacks and startBeaconScan begins a fresh cycle.
	 * This also resumes beacon scanning that a filtered scan had suspended.
	 */
	public void stopGeneralScan() {
		if (generalScanning) {
			generalScanning = false;
			filteredByUuids = false;
			try
			{				
			  bluetoothAdapter.stopLeScan(scanCallback);
			}
            catch(NullPointerException e) {
            reportSdkException("SDK exception in ScanService.java during stopGeneralScan", e);
            }

			if (observedRegions.size() > 0) {
				stopBeaconScan();
				startBeaconScan();
			}
	  }
  }

  /**
   * Logs the error and forwards it to JavaScript as an "sdkException" event when a module is
   * set; a service that runs standalone only logs it.
   */
  private void reportSdkException(String errorMessage, Exception e)
  {
    Log.e(TAG, errorMessage, e);
    KrollDict jsEvent = new KrollDict();
    jsEvent.put("errorMessage", errorMessage);
    jsEvent.put("exception", e.toString());
    if (bluetoothModule != null) {
      bluetoothModule.fireEvent("sdkException", jsEvent);
    }
  }
}
