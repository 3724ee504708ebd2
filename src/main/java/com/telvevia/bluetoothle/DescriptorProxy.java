/*
 * Wraps one Android GATT descriptor with its owning PeripheralProxy and exposes its UUID, stored
 * value and parent characteristic to JavaScript. getCharacteristic builds a new
 * CharacteristicProxy on every call, so two reads give different proxy objects, which
 * CharacteristicProxy.equals still treats as equal.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothGattDescriptor;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

import ti.modules.titanium.BufferProxy;

@Kroll.proxy
public class DescriptorProxy extends KrollProxy
{

	private PeripheralProxy peripheral;

	private BluetoothGattDescriptor descriptor;

	public DescriptorProxy(PeripheralProxy peripheral, BluetoothGattDescriptor descriptor)
	{
		super();
		this.peripheral = peripheral;
		this.descriptor = descriptor;
	}

	public BluetoothGattDescriptor getDescriptor()
	{
		return descriptor;
	}

	@Kroll.getProperty
	public CharacteristicProxy getCharacteristic()
	{
		return new CharacteristicProxy(peripheral, descriptor.getCharacteristic());
	}

	@Kroll.getProperty
	public String getUUID()
	{
		return descriptor.getUuid().toString();
	}

	@Kroll.getProperty
	public BufferProxy getValue()
	{
		return new BufferProxy(descriptor.getValue());
	}
}
