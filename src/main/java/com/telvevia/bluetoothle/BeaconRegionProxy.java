/*
 * Tracks one beacon region for a Titanium module. It offers a uuid/major/minor filter, records
 * matching beacons in a set, and at the end of each scan cycle updates the region's inside/outside
 * state and drops stale beacons. State changes fire region events while monitoring, and ranging
 * fires the list of recent beacons. Events go to the module when the Kroll runtime is up.
 * Otherwise the app is launched through the static scanService and the events are queued until
 * setModule delivers them, so scanService must be assigned before such a dispatch.
 */
package com.telvevia.bluetoothle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollRuntime;

public class BeaconRegionProxy extends KrollProxy {

	private String identifier;
	private String uuid;
	private Integer major;
	private Integer minor;
	private boolean ranging;
	private boolean monitoring;
	/**
	 * Starts as the module's unknown state, so the first inside or outside update counts as a
	 * change.
	 */
	private Integer state = BluetoothleModule.REGION_STATE_UNKNOWN;
	public static ScanService scanService;

	/**
	 * Beacons seen since they last expired; membership follows BeaconProxy's equals and hashCode.
	 */
	private HashSet<BeaconProxy> beacons = new HashSet<>();


	public BeaconRegionProxy(String identifier, String uuid, Integer major, Integer minor) {
		this.identifier = identifier;
		// Stored uppercase because matches compares beacon UUIDs with case-sensitive equals.
		this.uuid = uuid.toUpperCase();
		this.major = major;
		this.minor = minor;
		this.ranging = false;
		this.monitoring = false;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public String getUUID() {
		return uuid;
	}
	public boolean getNotifyEntryStateOnDisplay() { return false; }
	public void setNotifyEntryStateOnDisplay(boolean newValue) { }

	/**
	 * Identity is the identifier alone, so two regions with the same identifier but different
	 * uuids are equal.
	 */
	@Override
	public int hashCode() {
		return this.identifier.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		boolean equals = false;
		if (that instanceof BeaconRegionProxy) {
			BeaconRegionProxy thatBeaconRegionProxy = (BeaconRegionProxy) that;
			equals=thatBeaconRegionProxy.identifier.equals(this.identifier);
		}
		return equals;
	}

	/**
	 * A null uuid, major or minor acts as a wildcard. The beacon's int major and minor are compared
	 * with the region's values unboxed.
	 */
	public boolean matches(BeaconProxy iBeacon) {

		return
			(this.uuid==null||iBeacon.getUUID().equals(this.uuid)) &&
			(this.major==null||iBeacon.getMajor()==this.major) &&
			(this.minor==null||iBeacon.getMinor()==this.minor);

	}

	public void setMonitoring(boolean newValue) {
		// Switching from off to on reports the current state once, before the flag changes;
		// enabling again while already on fires nothing.
		if (!monitoring && newValue) {

			fireStateUpdated();

		}
		monitoring = newValue;
	}
	public boolean isMonitoring() {
		return monitoring;
	}

	public void setRanging(boolean newValue) {
		ranging = newValue;
	}
	public boolean isRanging() {
		return ranging;
	}

	private static BluetoothleModule module;
	private static String logTag ="BluetoothLEModule";
	private static ArrayList<NamedEvent> pendingEvents = new ArrayList<NamedEvent>();


	/**
	 * Flushes events queued while the runtime was down, then empties the queue.
	 */
	public static void setModule(BluetoothleModule moduleInstance) {
		module = moduleInstance;
		module.sendEvents(pendingEvents);
		pendingEvents.clear();
	}

	private void dispatchEvent(String eventName,KrollDict eventObj) {

		// With the runtime up, module must already be set, since it is used directly.
		if (KrollRuntime.isInitialized()) {
			BluetoothleModule.logDebug("KrollRuntime is initialized; firing event: " + eventName);
			module.fireEvent(eventName,eventObj);
		} else {

			BluetoothleModule.logDebug("KrollRuntime is not initialized; starting app!");
			scanService.launchAppWithEvent(eventName);

			// store the events so they can be fired once the module is set
			NamedEvent jsEvent = new NamedEvent(eventName,eventObj);
			pendingEvents.add(jsEvent);
		}

	}

	public void fireStateUpdated() {
		KrollDict jsEvent = new KrollDict();
		jsEvent.put("region",this);
		jsEvent.put("state",this.state);
		dispatchEvent("regionStateUpdated",jsEvent);
	}
	/**
	 * Events fire only on a change and only while monitoring.
	 */
	private void updateState(int newState) {
		// For example, a second recordBeacon while already inside changes nothing and fires no
		// event.
		if (this.state!=newState) {
			this.state = newState;
			if (monitoring) {
				// regionStateUpdated always comes first, then exitedRegion or enteredRegion; any
				// other state fires only the update.
				fireStateUpdated();
				KrollDict jsEvent = new KrollDict();
				jsEvent.put("region", this);
				if (this.state == BluetoothleModule.REGION_STATE_OUTSIDE) {
					dispatchEvent("exitedRegion", jsEvent);
				}
				if (this.state == BluetoothleModule.REGION_STATE_INSIDE) {
					dispatchEvent("enteredRegion", jsEvent);
				}
			}
		}
	}

	public void recordBeacon(BeaconProxy beaconProxy) {
		updateState(BluetoothleModule.REGION_STATE_INSIDE);
		beacons.remove(beaconProxy); // need to remove so that update replaces old record
        beacons.add(beaconProxy); // update record
	}

	public void finishScanCycle() {

		BluetoothleModule.logDebug("Finishing scan cycle for region " + uuid);

		Long nowTimestamp = new Date().getTime();

		ArrayList<BeaconProxy> rangedBeacons = new ArrayList<>();
		ArrayList<BeaconProxy> expiredBeacons = new ArrayList<>();

		// The state is decided before stale beacons are removed, so a region whose last beacons
		// expire this cycle reports inside now and outside next cycle.
		if (beacons.size() > 0) {
			updateState(BluetoothleModule.REGION_STATE_INSIDE);
		} else {
			updateState(BluetoothleModule.REGION_STATE_OUTSIDE);
		}

		for(BeaconProxy beaconProxy : beacons) {

			// For example, a beacon last seen 12000 ms ago expires, while one seen exactly 10000
			// ms ago is still ranged.
			if ((nowTimestamp - beaconProxy.getLastSeen().getTime()) > 10000) { // last seen more than 10 seconds ago - abandon reporting as ranged
				expiredBeacons.add(beaconProxy);
			} else {
				rangedBeacons.add(beaconProxy);
			}
		}

		// Removal waits until iteration ends so the HashSet is not changed while it is being
		// iterated.
		for(BeaconProxy beaconProxy : expiredBeacons) { // remove beacons that were not seen recently
			beacons.remove(beaconProxy);
		}

		if (ranging) {
			BluetoothleModule.logDebug("Region " + uuid + " is ranged.");
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("region",this);
			// Copying through a HashSet keeps one of each group of equal beacons, and the order
			// follows the set's iteration.
			if (module.getFilterDuplicateBeacons()) {
				HashSet<BeaconProxy> filteredBeacons = new HashSet<>();
				for(BeaconProxy beacon : rangedBeacons) {
					filteredBeacons.add(beacon);
				}

				jsEvent.put("beacons", filteredBeacons.toArray());
			} else {
				jsEvent.put("beacons", rangedBeacons.toArray());
			}
			dispatchEvent("rangedBeacons", jsEvent);
		}
	}

}
