/*
 * Starts ScanService when the boot-completed broadcast arrives; any other action only writes the
 * entry debug line.
 */
package com.telvevia.bluetoothle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothleModule.logDebug("Entering BootReceiver.onReceive");

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			BluetoothleModule.logDebug("Starting service on boot");
			Intent appIntent = new Intent(context, ScanService.class);
			context.startService(appIntent);
		}
	}
}
