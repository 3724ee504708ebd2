/*
 * Robolectric tests of the Bluetooth LE module as its script sees it: each test gets a module,
 * records its events through Events, then drives the shadowed adapter, package manager and
 * broadcasts and checks what comes back. A scan counts as running when the adapter's shadow holds
 * an LE scan callback, so the tests check that set rather than a radio.
 */
package com.telvevia.bluetoothle;

import static com.lorvenia.vbapp.Host.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Set;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvenia.vbapp.Host;
import com.lorvenia.vbapp.Host.Events;

import ti.modules.titanium.BufferProxy;

@RunWith(RobolectricTestRunner.class)
public class BluetoothleModuleTest
{
	static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * An empty set means no LE scan is registered with the default adapter, which is how these
	 * tests see a scan as started or stopped.
	 */
	static Set<BluetoothAdapter.LeScanCallback> scanCallbacks()
	{
		return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
	}

	@Test
	public void moduleReadyAndAdapter() throws Exception
	{
		BluetoothleModule module = Host.leModule();
		// The moduleReady listener is added after the module is obtained, yet the test expects
		// exactly one moduleReady to be counted.
		Events events = new Events().on(module, "stateChanged");
		events.on(module, "moduleReady");
		assertEquals(1, events.count("moduleReady"));

		// Robolectric's package manager has no BLE feature until the shadow is told so, and
		// isSupported is expected to follow that one flag from false to true.
		assertFalse(module.isSupported());
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(module.isSupported());
		assertTrue(module.enable());
		assertTrue(module.isEnabled());
		assertEquals(BluetoothleModule.STATE_ON, module.getState());
		assertTrue(module.disable());
		assertEquals(BluetoothleModule.STATE_OFF, module.getState());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, module.getEnableNotificationValue().getBuffer());

		// The stateChanged check comes after Host.idle, once the broadcast has been sent, and the
		// adapter's STATE_TURNING_ON is expected back as the module's own STATE_TURNING_ON.
		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
		Host.idle();
		assertEquals(BluetoothleModule.STATE_TURNING_ON, events.last("stateChanged").get("state"));
	}

	@Test
	public void scan() throws Exception
	{
		BluetoothleModule module = Host.leModule();
		Events events = new Events().on(module, "discoveredPeripheral");
		// With null options the scan is unfiltered, and every registered callback is fed the same
		// device, RSSI and record.
		module.startScan(null);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		byte[] record = { 2, 1, 6 };
		for (BluetoothAdapter.LeScanCallback callback : scanCallbacks()) {
			callback.onLeScan(device, -70, record);
		}
		// The event is expected to carry a peripheral proxy for the address, the RSSI as given
		// (-70) and the record bytes unchanged in a buffer.
		KrollDict found = events.last("discoveredPeripheral");
		assertEquals(ADDRESS, ((PeripheralProxy) found.get("peripheral")).getAddress());
		assertEquals(-70, found.get("RSSI"));
		assertArrayEquals(record, ((BufferProxy) found.get("rawAdvertisementData")).getBuffer());

		module.stopScan();
		assertTrue(scanCallbacks().isEmpty());
		// With a UUIDs filter exactly one callback is expected, and destroying the scan service by
		// itself must unregister it.
		module.startScan(args("UUIDs", new Object[] { "180D" }));
		assertEquals(1, scanCallbacks().size());
		BeaconRegionProxy.scanService.onDestroy();
		assertTrue(scanCallbacks().isEmpty());
		// A short UUID is placed into the Bluetooth base UUID and upper-cased: "180d" gives
		// 0000180D-…, and the two-digit "0F" is first padded to four digits, giving 0000000F-….
		assertEquals("0000180D-0000-1000-8000-00805F9B34FB", BluetoothleModule.toFullUuid("180d"));
		assertEquals("0000000F-0000-1000-8000-00805F9B34FB", BluetoothleModule.toFullUuid("0F"));
	}

	@Test
	public void callsBeforeTheServiceIsBoundOnlyLog() throws Exception
	{
		// A module made with new rather than through Host is expected to take startScan and
		// setScanTimers without throwing and to register no scan callback.
		BluetoothleModule module = new BluetoothleModule();
		module.startScan(null);
		module.setScanTimers(args("scanPeriod", 100, "scanPausePeriod", 0));
		assertFalse(module.isAppLaunchConfigured());
		assertTrue(scanCallbacks().isEmpty());
	}
}
