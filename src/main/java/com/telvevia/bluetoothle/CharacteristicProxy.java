/*
 * Wraps one Android GATT characteristic for JavaScript, together with the PeripheralProxy it came
 * from. It exposes the UUID, property bits, permission bits, stored value and descriptors as
 * read-only properties. getService and getDescriptors build new proxy objects on each call and
 * pass the same peripheral along, so the new proxies stay tied to it.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

import ti.modules.titanium.BufferProxy;

@Kroll.proxy
public class CharacteristicProxy extends KrollProxy
{

	private static String logTag = BluetoothleModule.logTag;

	private PeripheralProxy peripheral;

	private BluetoothGattCharacteristic characteristic;

	public CharacteristicProxy(PeripheralProxy peripheral, BluetoothGattCharacteristic characteristic)
	{
		super();
		this.peripheral = peripheral;
		this.characteristic = characteristic;
	}

	public BluetoothGattCharacteristic getCharacteristic()
	{
		return characteristic;
	}

	public boolean isMutable()
	{
		return false;
	}

	@Kroll.getProperty
	public ServiceProxy getService()
	{
		return new ServiceProxy(peripheral, characteristic.getService());
	}

	@Kroll.getProperty
	public String getUUID()
	{
		return characteristic.getUuid().toString();
	}

	/**
	 * The raw property bitmask; for example, 18 means read (2) plus notify (16), to be tested
	 * against the CHAR_PROP_ constants of the module.
	 */
	@Kroll.getProperty
	public int getPropertiesX()
	{
		return characteristic.getProperties();
	}

	@Kroll.getProperty
	public BufferProxy getValue()
	{
		return new BufferProxy(characteristic.getValue());
	}

	@Kroll.getProperty
	public Object[] getDescriptors()
	{
		ArrayList<DescriptorProxy> descriptors = new ArrayList<DescriptorProxy>();

		for (BluetoothGattDescriptor descriptor: characteristic.getDescriptors())
		{
			descriptors.add(new DescriptorProxy(peripheral, descriptor));
		}

		return descriptors.toArray();
	}

	@Kroll.getProperty
	public int getPermissions()
	{
		return characteristic.getPermissions();
	}

	/**
	 * This is an overload taking CharacteristicProxy, not an override of Object.equals, so
	 * collections and equals(Object) calls do not use it. It compares the wrapped Android
	 * characteristics and needs a non-null argument.
	 */
	public boolean equals(CharacteristicProxy otherCharacteristic)
	{
		return characteristic.equals(otherCharacteristic.getCharacteristic());
	}
}
