package com.telvevia.bluetoothle;

import static com.lorvenia.vbapp.Host.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.lorvenia.vbapp.Host;
import com.lorvenia.vbapp.Host.Events;
import com.lorvenia.vbapp.VbAppActivity;

import ti.modules.titanium.BufferProxy;

@RunWith(RobolectricTestRunner.class)
public class BeaconRegionTest
{
	static final String UUID_ENTRANCE = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	static final String UUID_OTHER = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
	static final String[] REGION_EVENTS = { "regionStateUpdated", "enteredRegion", "exitedRegion", "rangedBeacons", "retrievedMonitoredRegions" };

	ActivityController<VbAppActivity> launched;
	BluetoothleModule module;
	Events events;

	static byte[] iBeacon(String uuid, int major, int minor, int measuredPower)
	{
		UUID id = UUID.fromString(uuid);
		return ByteBuffer.allocate(30).put(new byte[] { 2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 })
			.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
			.putShort((short) major).putShort((short) minor).put((byte) measuredPower).array();
	}

	/** A beacon's advertisement reaches the app's LE scan. */
	static void advertise(byte[] record, int rssi) throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), rssi, record);
		}
		Host.finishAsyncTasks();
	}

	BeaconRegionProxy region(String identifier, String uuid, Object major)
	{
		HashMap<String, Object> args = args("identifier", identifier, "UUID", uuid);
		if (major != null) {
			args.put("major", major);
		}
		return module.createBeaconRegion(args);
	}

	@Before
	public void requireModule() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		launched = Robolectric.buildActivity(VbAppActivity.class).setup();
		module = Host.leModule();
		events = new Events().on(module, REGION_EVENTS);
	}

	@Test
	public void monitoring() throws Exception
	{
		BeaconRegionProxy entrance = region("entrance", UUID_ENTRANCE.toLowerCase(), 200);
		module.startRegionMonitoring(args("beaconRegion", entrance));
		assertEquals(BluetoothleModule.REGION_STATE_UNKNOWN, events.last("regionStateUpdated").get("state"));
		Host.idleFor(1100);
		assertEquals(entrance, events.last("exitedRegion").get("region"));

		advertise(iBeacon(UUID_OTHER, 200, 1, -59), -60);
		advertise(iBeacon(UUID_ENTRANCE, 201, 1, -59), -60);
		assertEquals(0, events.count("enteredRegion"));
		advertise(iBeacon(UUID_ENTRANCE, 200, 1, -59), -60);
		Host.idleFor(1100);
		assertEquals(entrance, events.last("enteredRegion").get("region"));
		assertEquals(BluetoothleModule.REGION_STATE_INSIDE, events.last("regionStateUpdated").get("state"));
		assertEquals(0, events.count("rangedBeacons"));

		assertArrayEquals(new Object[] { entrance }, module.getMonitoredRegions());
		module.retrieveMonitoredRegions();
		assertArrayEquals(new Object[] { entrance }, (Object[]) events.last("retrievedMonitoredRegions").get("beaconRegions"));
		module.stopRegionMonitoring(args("beaconRegion", entrance));
		assertEquals(0, module.getMonitoredRegions().length);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void ranging() throws Exception
	{
		BeaconRegionProxy entrance = region("entrance", UUID_ENTRANCE, null);
		BeaconRegionProxy other = region("other", UUID_OTHER, null);
		List<Object[]> entranceBeacons = new CopyOnWriteArrayList<Object[]>();
		module.addEventListener("rangedBeacons", data -> {
			if (((KrollDict) data).get("region") == entrance) {
				entranceBeacons.add((Object[]) ((KrollDict) data).get("beacons"));
			}
		});
		module.setFilterDuplicateBeacons(true);
		module.startRangingBeacons(args("beaconRegion", entrance));
		module.startRangingBeacons(args("beaconRegion", other));
		module.setScanTimers(args("scanPeriod", 500, "scanPausePeriod", 200));
		advertise(iBeacon(UUID_ENTRANCE, 3, 4, -59), -59);
		advertise(iBeacon(UUID_ENTRANCE, 3, 4, -59), -59);
		Host.idleFor(500);

		assertEquals(2, events.count("rangedBeacons"));
		assertEquals(0, events.count("enteredRegion"));
		assertEquals(1, entranceBeacons.size());
		assertEquals(1, entranceBeacons.get(0).length);
		BeaconProxy beacon = (BeaconProxy) entranceBeacons.get(0)[0];
		assertEquals(UUID_ENTRANCE, beacon.getUUID());
		assertEquals(3, beacon.getMajor());
		assertEquals(4, beacon.getMinor());
		assertEquals(BluetoothleModule.BEACON_PROXIMITY_NEAR, beacon.getProximity());
		Host.idleFor(700);
		assertEquals(4, events.count("rangedBeacons"));

		assertEquals(2, module.getRangedRegions().length);
		module.stopRangingBeacons(args("beaconRegion", other));
		assertArrayEquals(new Object[] { entrance }, module.getRangedRegions());
		module.stopRangingBeacons(null);
		assertEquals(0, module.getRangedRegions().length);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void regionArguments()
	{
		assertNull(module.createBeaconRegion(args("UUID", UUID_ENTRANCE)));
		assertNull(module.createBeaconRegion(args("identifier", "entrance")));
		assertEquals(UUID_ENTRANCE, region("entrance", UUID_ENTRANCE.toLowerCase(), "7").getUUID());
	}

	@Test
	public void createBeacon()
	{
		BeaconProxy beacon = module.createBeacon(args("rawAdvertisementData", new BufferProxy(iBeacon(UUID_ENTRANCE, 65535, 258, -59)), "RSSI", -59));
		assertEquals(UUID_ENTRANCE, beacon.getUUID());
		assertEquals(65535, beacon.getMajor());
		assertEquals(258, beacon.getMinor());
		assertEquals(1.01076, beacon.getAccuracy(), 1e-9);
		assertEquals(BluetoothleModule.BEACON_PROXIMITY_NEAR, beacon.getProximity());

		assertEquals(0.5 * 0.5 * 0.5 * 0.5 * 0.5 * 0.5 * 0.5 * 0.5 * 0.5 * 0.5, BeaconProxy.fromAdvertisementData(iBeacon(UUID_ENTRANCE, 1, 1, -60), -30).getAccuracy(), 1e-12);
		assertEquals(BluetoothleModule.BEACON_PROXIMITY_IMMEDIATE, BeaconProxy.fromAdvertisementData(iBeacon(UUID_ENTRANCE, 1, 1, -60), -30).getProximity());
		assertEquals(BluetoothleModule.BEACON_PROXIMITY_FAR, BeaconProxy.fromAdvertisementData(iBeacon(UUID_ENTRANCE, 1, 1, -59), -90).getProximity());
		assertEquals(BluetoothleModule.BEACON_PROXIMITY_UNKNOWN, BeaconProxy.fromAdvertisementData(iBeacon(UUID_ENTRANCE, 1, 1, -59), 0).getProximity());

		byte[] notABeacon = iBeacon(UUID_ENTRANCE, 1, 1, -59);
		notABeacon[8] = 0x16;
		assertNull(module.createBeacon(args("rawAdvertisementData", new BufferProxy(notABeacon), "RSSI", -59)));
		assertNull(module.createBeacon(args("rawAdvertisementData", new BufferProxy(new byte[] { 2, 1, 6 }), "RSSI", -59)));
		assertNull(module.createBeacon(args("rawAdvertisementData", new BufferProxy(iBeacon(UUID_ENTRANCE, 1, 1, -59)))));
	}

	@Test
	public void backgroundLaunch() throws Exception
	{
		module.setAppLaunchIntent(args("packageName", "com.lorvenia.vbapp", "className", "VbAppActivity"));
		assertTrue(module.isAppLaunchConfigured());
		module.startRegionMonitoring(args("beaconRegion", region("entrance", UUID_ENTRANCE, 5)));

		// The root activity ends, the process ends, and at boot Android starts the scan service in a new one.
		launched.destroy();
		Host.newProcess();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		ScanService restarted = Robolectric.buildService(ScanService.class, shadowOf(Host.app()).getNextStartedService()).create().get();
		assertEquals("entrance", restarted.getMonitoredRegions().get(0).getIdentifier());
		assertNull(restarted.getMonitoredRegions().get(0).getMajor());
		Intent launch = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("com.lorvenia.vbapp.VbAppActivity", launch.getComponent().getClassName());
		assertEquals("regionStateUpdated", launch.getStringExtra("eventName"));

		// The app starts again and its script requires the module: the queued event, then live ones.
		Robolectric.buildActivity(VbAppActivity.class, launch).setup();
		BluetoothleModule again = Host.leModule();
		Events delivered = new Events().on(again, "regionStateUpdated");
		BeaconRegionProxy restored = (BeaconRegionProxy) delivered.last("regionStateUpdated").get("region");
		assertEquals("entrance", restored.getIdentifier());
		again.requestRegionState(args("beaconRegion", restored));
		assertEquals(2, delivered.count("regionStateUpdated"));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		again.clearAppLaunchIntent();
		assertFalse(again.isAppLaunchConfigured());
		ScanService.bluetoothModule = null;
		assertTrue(shadowOf(Robolectric.setupService(ScanService.class)).isStoppedBySelf());
	}
}
