/*
 * Robolectric tests of a peripheral proxy's connection, discovery, reads, writes and notifications
 * against a shadowed BluetoothGatt. Before each test, connect() creates a peripheral for ADDRESS,
 * records module and peripheral events, starts a connection and keeps the GATT it opened, then
 * gives that GATT one heart-rate service with one characteristic and one descriptor. discovered()
 * finishes the connection and service discovery and returns the characteristic proxy that the I/O
 * and notification tests drive. Results are checked through recorded events and through values the
 * test reads and writes on the GATT objects it kept.
 */
package com.telvevia.bluetoothle;

import static com.lorvenia.vbapp.Host.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorvenia.vbapp.Host;
import com.lorvenia.vbapp.Host.Events;

import ti.modules.titanium.BufferProxy;

@RunWith(RobolectricTestRunner.class)
public class PeripheralProxyTest
{
	static final String ADDRESS = BluetoothleModuleTest.ADDRESS;
	/**
	 * The proxies' getUUID is expected to return these full lower-case strings.
	 */
	static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
	static final String MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * These fields are rebuilt by connect() before each test; the tests set and read measurement
	 * and cccd directly to stage and check GATT traffic.
	 */
	BluetoothleModule module;
	PeripheralProxy peripheral;
	BluetoothGatt gatt;
	BluetoothGattService service;
	BluetoothGattCharacteristic measurement;
	BluetoothGattDescriptor cccd;
	Events moduleEvents;
	Events events;

	@Before
	public void connect() throws Exception
	{
		module = Host.leModule();
		// Module events are recorded from setup onward, so each test can check which peripheral a
		// connect, failure or disconnect was reported for.
		moduleEvents = new Events().on(module, "connectedPeripheral", "failedToConnectPeripheral", "disconnectedPeripheral");
		peripheral = module.createPeripheral(args("address", ADDRESS));
		events = new Events().on(peripheral, "discoveredServices", "updatedValueForCharacteristic", "wroteValueForCharacteristic",
			"updatedValueForDescriptor", "wroteValueForDescriptor", "updatedRSSI", "updatedNotificationStateForCharacteristics",
			"discoveredCharacteristics", "discoveredDescriptorsForCharacteristics", "discoveredIncludedServices");
		module.connectPeripheral(args("peripheral", peripheral));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		// The last GATT in the shadow device's list is taken as the one connectPeripheral just
		// opened.
		gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);

		service = new BluetoothGattService(UUID.fromString(HEART_RATE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Read, write and notify are all allowed so that every operation in the I/O and
		// notification tests can start; the one descriptor carries the CCCD UUID that subscribing
		// writes to.
		measurement = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_READ
			| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		cccd = new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		measurement.addDescriptor(cccd);
		service.addCharacteristic(measurement);
		// The service becomes visible through discoverServices, which discovered() calls only
		// after the connection has been reported.
		shadowOf(gatt).addDiscoverableService(service);
	}

	/**
	 * The connection is reported before discoverServices; index 0 is then taken at each level
	 * because connect() added one service holding one characteristic.
	 */
	CharacteristicProxy discovered() throws Exception
	{
		shadowOf(gatt).notifyConnection(ADDRESS);
		peripheral.discoverServices();
		events.last("discoveredServices");
		return (CharacteristicProxy) ((ServiceProxy) peripheral.getServices()[0]).getCharacteristics()[0];
	}

	@Test
	public void connection() throws Exception
	{
		// Without an address createPeripheral is expected to return null, not a proxy.
		assertNull(module.createPeripheral(args("name", "no address")));
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertEquals(peripheral, moduleEvents.last("connectedPeripheral").get("peripheral"));
		assertTrue(peripheral.getIsConnected());
		// requestConnectionPriority is expected to return true on the connected GATT.
		assertTrue(peripheral.requestConnectionPriority(BluetoothleModule.CONNECTION_PRIORITY_HIGH));
		// Cancelling is expected to report disconnectedPeripheral for the same proxy and to clear
		// isConnected.
		module.cancelPeripheralConnection(peripheral);
		assertEquals(peripheral, moduleEvents.last("disconnectedPeripheral").get("peripheral"));
		assertFalse(peripheral.getIsConnected());

		// A disconnect with a non-success status before any connection is expected as
		// failedToConnectPeripheral, even with autoConnect set.
		PeripheralProxy unreachable = module.createPeripheral(args("address", "00:11:22:33:44:66"));
		module.connectPeripheral(args("peripheral", unreachable, "autoConnect", true));
		shadowOf(unreachable.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(unreachable, moduleEvents.last("failedToConnectPeripheral").get("peripheral"));
		assertFalse(unreachable.getIsConnected());

		// A disconnect after a successful connection counts as a drop: disconnectedPeripheral is
		// fired and the failure count stays at the 1 left by the unreachable device.
		PeripheralProxy dropped = module.createPeripheral(args("address", "00:11:22:33:44:77"));
		module.connectPeripheral(args("peripheral", dropped));
		shadowOf(dropped.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(dropped.getDevice()).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(dropped, moduleEvents.last("disconnectedPeripheral").get("peripheral"));
		assertEquals(1, moduleEvents.count("failedToConnectPeripheral"));
	}

	@Test
	public void discovery() throws Exception
	{
		// Each proxy is expected to link back to its parent, and each rediscovery call to report
		// its own event naming that parent, or the peripheral as source.
		CharacteristicProxy characteristic = discovered();
		ServiceProxy serviceProxy = (ServiceProxy) peripheral.getServices()[0];
		assertEquals(HEART_RATE, serviceProxy.getUUID());
		assertTrue(serviceProxy.getIsPrimary());
		assertEquals(MEASUREMENT, characteristic.getUUID());
		assertEquals(HEART_RATE, characteristic.getService().getUUID());
		DescriptorProxy descriptor = (DescriptorProxy) characteristic.getDescriptors()[0];
		assertEquals(CCCD, descriptor.getUUID());
		assertEquals(MEASUREMENT, descriptor.getCharacteristic().getUUID());

		peripheral.discoverCharacteristics(args("service", serviceProxy));
		assertEquals(serviceProxy, events.last("discoveredCharacteristics").get("service"));
		peripheral.discoverDescriptorsForCharacteristic(characteristic);
		assertEquals(characteristic, events.last("discoveredDescriptorsForCharacteristics").get("characteristic"));
		peripheral.discoverIncludedServices(null);
		assertEquals(peripheral, events.last("discoveredIncludedServices").get("source"));
	}

	@Test
	public void characteristicAndDescriptorIo() throws Exception
	{
		CharacteristicProxy characteristic = discovered();
		// The value set on the kept characteristic is what the shadow's read returns, and the
		// event must carry those same bytes in a buffer.
		measurement.setValue(new byte[] { 72 });
		peripheral.readValueForCharacteristic(characteristic);
		assertArrayEquals(new byte[] { 72 }, ((BufferProxy) events.last("updatedValueForCharacteristic").get("value")).getBuffer());

		// The peer answers writes later: the second write waits until the first is answered.
		BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		// The replacement callback only records statuses, so the app's own callback hears nothing
		// until the test calls it by hand, which holds the second write back.
		List<Integer> answers = new ArrayList<Integer>();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				answers.add(status);
			}
		});
		peripheral.writeValueForCharacteristic(args("characteristic", characteristic, "data", new BufferProxy(new byte[] { 1 })));
		peripheral.writeValueForCharacteristic(args("characteristic", characteristic, "data", new BufferProxy(new byte[] { 2 })));
		// Only the first write has reached the GATT, and a single recorded answer shows it was
		// sent once.
		assertArrayEquals(new byte[] { 1 }, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(1, answers.size());
		// Answering the first write through the app's callback releases the queued second one; the
		// second answer then brings the count of wroteValueForCharacteristic to two.
		app.onCharacteristicWrite(gatt, measurement, BluetoothGatt.GATT_SUCCESS);
		assertArrayEquals(new byte[] { 2 }, shadowOf(gatt).getLatestWrittenBytes());
		app.onCharacteristicWrite(gatt, measurement, BluetoothGatt.GATT_SUCCESS);
		assertEquals(2, events.count("wroteValueForCharacteristic"));
		// The app's callback is put back so the descriptor I/O and RSSI read below are answered
		// without manual calls.
		shadowOf(gatt).setGattCallback(app);

		DescriptorProxy descriptor = (DescriptorProxy) characteristic.getDescriptors()[0];
		// The read event is matched by descriptor UUID; the write is expected to finish with no
		// errorCode and to leave its bytes on the descriptor itself.
		cccd.setValue(new byte[] { 0, 0 });
		peripheral.readValueForDescriptor(descriptor);
		assertEquals(CCCD, ((DescriptorProxy) events.last("updatedValueForDescriptor").get("descriptor")).getUUID());
		peripheral.writeValueForDescriptor(args("descriptor", descriptor, "data", new BufferProxy(new byte[] { 1, 0 })));
		assertNull(events.last("wroteValueForDescriptor").get("errorCode"));
		assertArrayEquals(new byte[] { 1, 0 }, cccd.getValue());

		// The RSSI set on the shadow is expected back unchanged, -42, in updatedRSSI.
		shadowOf(gatt).setRssi(-42);
		peripheral.readRSSI();
		assertEquals(-42, events.last("updatedRSSI").get("RSSI"));
	}

	@Test
	public void operationsThatFailToStartReportErrorCode() throws Exception
	{
		discovered();
		// A write-only characteristic and a descriptor with no permissions, added to the same
		// service, make both reads fail, each expected to report errorCode -1 in its update event.
		BluetoothGattCharacteristic writeOnly = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		BluetoothGattDescriptor unreadable = new BluetoothGattDescriptor(UUID.fromString(CCCD), 0);
		writeOnly.addDescriptor(unreadable);
		service.addCharacteristic(writeOnly);
		peripheral.readValueForCharacteristic(new CharacteristicProxy(peripheral, writeOnly));
		assertEquals(-1, events.last("updatedValueForCharacteristic").get("errorCode"));
		peripheral.readValueForDescriptor(new DescriptorProxy(peripheral, unreadable));
		assertEquals(-1, events.last("updatedValueForDescriptor").get("errorCode"));
		assertEquals(0, events.count("wroteValueForDescriptor"));
		// the queue goes on after a failure
		peripheral.readRSSI();
		assertEquals(1, events.count("updatedRSSI"));
	}

	@Test
	public void notifications() throws Exception
	{
		CharacteristicProxy characteristic = discovered();
		// The shadow must allow notifications for this characteristic before subscribing;
		// subscribing is then expected to report no errorCode and to write the standard enable
		// value into the CCCD.
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		peripheral.subscribeToCharacteristic(characteristic, null, null);
		KrollDict subscribed = events.last("updatedNotificationStateForCharacteristics");
		assertNull(subscribed.get("errorCode"));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());

		// A change pushed through the app's own callback is expected to surface as
		// updatedValueForCharacteristic, the same event a read gives.
		measurement.setValue(new byte[] { 0, 80 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		assertArrayEquals(new byte[] { 0, 80 }, ((BufferProxy) events.last("updatedValueForCharacteristic").get("value")).getBuffer());

		// Unsubscribing is expected to write the standard disable value and to report a second
		// notification-state event.
		peripheral.unsubscribeFromCharacteristic(characteristic, null, null);
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd.getValue());
		assertEquals(2, events.count("updatedNotificationStateForCharacteristics"));
	}
}
