/*
 * Relays Bluetooth adapter state transitions from system broadcasts to JavaScript as a
 * "stateChanged" event on the module given at construction; other broadcast actions are ignored.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.appcelerator.kroll.KrollDict;

public class BluetoothStateReceiver extends BroadcastReceiver {
	BluetoothleModule module;

	public BluetoothStateReceiver(BluetoothleModule moduleProxy) {
		module = moduleProxy;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		KrollDict jsEvent = new KrollDict();
		
		   if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		   	// The value is the raw BluetoothAdapter state constant, or -1 when the intent carries
		   	// no state extra.
		   	jsEvent.put("state", intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));	   	
		   	module.fireEvent("stateChanged", jsEvent);
		   }	
		
	}
}
