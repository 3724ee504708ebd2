/*
 * Wraps a GATT service for JavaScript, exposing its UUID, whether it is primary, and its included
 * services and characteristics as arrays of proxies that keep the owning peripheral.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollProxy;

public class ServiceProxy extends KrollProxy {
	private PeripheralProxy peripheral;
	private BluetoothGattService gattService;

	public ServiceProxy(PeripheralProxy peripheral,
			BluetoothGattService gattService) {
		this.peripheral = peripheral;
		this.gattService = gattService;
	}

	public PeripheralProxy getPeripheral() {
		return peripheral;
	}

	public String getUUID() {
		return gattService.getUuid().toString();
	}

	/**
	 * Any type other than SERVICE_TYPE_PRIMARY reports false.
	 */
	public boolean getIsPrimary() {
		return gattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY;
	}

	/**
	 * New proxies are built on every call, so repeated reads return distinct objects; included
	 * services share this proxy's peripheral.
	 */
	public Object[] getIncludedServices() {
		ArrayList<ServiceProxy> serviceProxies = new ArrayList<ServiceProxy>();
		for (BluetoothGattService service : gattService.getIncludedServices()) {
			serviceProxies.add(new ServiceProxy(peripheral, service));
		}

		return serviceProxies.toArray();
	}

	public Object[] getCharacteristics() {
		ArrayList<CharacteristicProxy> charProxies = new ArrayList<CharacteristicProxy>();
		for (BluetoothGattCharacteristic characteristic : gattService
				.getCharacteristics()) {
			charProxies.add(new CharacteristicProxy(peripheral, characteristic));
		}

		return charProxies.toArray();
	}

}
