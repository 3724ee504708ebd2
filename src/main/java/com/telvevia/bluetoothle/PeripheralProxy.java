/*
 * Wraps one Bluetooth LE device for Titanium scripts, holding a GATT client, a callback object and
 * an operation queue that connect creates together and closeGatt drops together, so a non-null
 * gatt is the test for being connected throughout. Script calls either fire an event at once from
 * data the GATT client already holds, or push a read or write onto OperationQueue. The queue hands
 * one request at a time to the GATT client and waits. Each PeripheralGattCallback result calls
 * onOperationComplete to start the next request, then fires the matching event on this proxy.
 * Connection changes are fired on the module instead, and a disconnect closes the GATT client.
 */
package com.telvevia.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

import ti.modules.titanium.BufferProxy;

public class PeripheralProxy extends KrollProxy {	
	private static String logTag = "BluetoothLEModule";
	/**
	 * Null whenever not connected. Each script-facing method checks it first and, when it is null,
	 * only logs a warning, so calls made before connect or after a disconnect do nothing else.
	 */
	private BluetoothGatt gatt;
	/**
	 * Created in connect and nulled in closeGatt together with gatt, so code that has found gatt
	 * non-null can use the queue without its own null check.
	 */
	private OperationQueue commandQueue;
	private PeripheralGattCallback gattCallback;
	
	private BluetoothDevice device;
	private BluetoothleModule module;
	
	public PeripheralProxy(BluetoothleModule moduleProxy, BluetoothDevice bluetoothDevice) {
		module = moduleProxy;
		device = bluetoothDevice;
	}
	
	public BluetoothDevice getDevice() {
		return this.device;
	}
	
	/**
	 * Sends no Bluetooth request: it validates the 'service' parameter and fires
	 * discoveredCharacteristics at once, echoing the given service object back.
	 */
	public void discoverCharacteristics(@SuppressWarnings("rawtypes") HashMap params) {
		if (gatt == null) {
			Log.w(logTag, "Called discoverCharacteristics while peripheral was not connected.");
		} else if (params == null || params.get("service") == null) {
			Log.w(logTag, "The 'service' parameter of discoverCharacteristics is mandatory.");
		} else if (!(params.get("service") instanceof ServiceProxy)) {
			Log.w(logTag, "The 'service' parameter of discoverCharacteristics must be a Service object.");
		} else {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", this);
			jsEvent.put("service", params.get("service"));
			fireEvent("discoveredCharacteristics", jsEvent);
		}
	}
	
	public void readValueForCharacteristic(CharacteristicProxy charProxy) {
		if (gatt == null) {
			Log.w(logTag, "Called readValueForCharacteristic while peripheral was not connected.");
		} else {
			commandQueue.queueReadCharacteristic(charProxy.getCharacteristic());
		}
	}
	
	/**
	 * Expects an object with 'characteristic' (a Characteristic proxy), 'data' (a TiBuffer) and an
	 * optional numeric 'type'. Any failed check only logs a warning; nothing is queued and no
	 * event fires.
	 */
	public void writeValueForCharacteristic(@Kroll.argument(optional=true) HashMap params) {
		if (gatt == null) {
			Log.w(logTag, "Called writeValueForCharacteristic while peripheral was not connected.");
		} else if (params == null || !(params instanceof HashMap)) {
			Log.w(logTag, "writeValueForCharacteristic must have an object parameter.");
		} else if (params.get("characteristic") == null || !(params.get("characteristic") instanceof CharacteristicProxy)) {
			Log.w(logTag, "writeValueForCharacteristic requires a Characteristic object as parameter.");
		} else if (params.get("data") == null || !(params.get("data") instanceof BufferProxy)) {
			Log.w(logTag, "writeValueForCharacteristic requires a Characteristic object as parameter.");
		} else {
			CharacteristicProxy charProxy = (CharacteristicProxy)params.get("characteristic");
			BufferProxy data = (BufferProxy)params.get("data");
			int writeType;
			
			// The type is passed unchanged to setWriteType when the operation runs. Omitting it
			// uses WRITE_TYPE_DEFAULT, so the result comes back through onCharacteristicWrite.
			if (params.get("type") != null) {
				writeType = TiConvert.toInt(params.get("type"));
			} else {
				writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			}
			
			commandQueue.queueWriteCharacteristic(charProxy.getCharacteristic(), data.getBuffer(), writeType);
		}
	}
	
	/**
	 * A null errorDesc means success, and the event then carries only source and characteristic.
	 * Otherwise errorCode is -1 and the text goes in errorDescription.
	 */
	private void fireNotificationStateEvent(CharacteristicProxy charProxy, String errorDesc) {
		KrollDict jsEvent = new KrollDict();
		jsEvent.put("source", this);
		jsEvent.put("characteristic", charProxy);
		if (errorDesc != null) {
			jsEvent.put("errorCode", -1);
			jsEvent.put("errorDescription", errorDesc);
		}
		fireEvent("updatedNotificationStateForCharacteristics", jsEvent);
	}
	
	/**
	 * Enables local notification delivery first, and queues the descriptor write only if that call
	 * returns true. The success event fires right after queuing, before the descriptor write has
	 * run. The write's own outcome arrives later as wroteValueForDescriptor.
	 */
	public void subscribeToCharacteristic(CharacteristicProxy charProxy, @Kroll.argument(optional=true) String descriptorUUID, @Kroll.argument(optional=true) BufferProxy descriptorValue) {
		if (this.gatt == null) {
			Log.w(logTag, "Called subscribeToCharacteristic while peripheral was not connected.");
		} else {
			BluetoothGattCharacteristic nativeChar = charProxy.getCharacteristic();
			
			if (!this.gatt.setCharacteristicNotification(nativeChar, true)) {
				this.fireNotificationStateEvent(charProxy, "Failed to subscribe to characteristic.");
			} else {
			    // A null UUID falls back to a fixed default. An empty string, checked below, skips
			    // the descriptor write entirely and leaves only the local
			    // setCharacteristicNotification in effect.
			    if (descriptorUUID == null) {
			    	descriptorUUID = "00002902-0000-1000-8000-00805f9b34fb";
			    }

			    byte[] descValue;
			    
			    if (descriptorValue == null) {
			    	// Indication is chosen whenever the characteristic supports it, even if it
			    	// also supports notification. For example, properties 0x30 masked with
			    	// PROPERTY_INDICATE (0x20) give 0x20, so ENABLE_INDICATION_VALUE is written.
			    	if ((nativeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0x00) {
			    		descValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
			    	} else {
			    		descValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			    	}
			    } else {
			    	descValue = descriptorValue.getBuffer();
			    }
			    
			    if (!descriptorUUID.equals("")) {

				    BluetoothGattDescriptor descriptor = null;
				    // Matching is exact string equality against UUID.toString(), which prints
				    // lowercase hex in the full hyphenated form, so the caller's UUID must be
				    // given that way. If several descriptors match, the last one is used.
				    for (BluetoothGattDescriptor d : charProxy.getCharacteristic().getDescriptors()) {
				    	if (d.getUuid().toString().equals(descriptorUUID)) {
				    		descriptor = d;
				    	}
				    }
					if (descriptor != null) {
				    	commandQueue.queueWriteDescriptor(descriptor, descValue);
					} else {
						Log.i(logTag, "Wanted to write descriptor but couldn't find it!");
					}
			    }
			    this.fireNotificationStateEvent(charProxy, null);
			}
		}
	}
	
	/**
	 * Mirrors subscribeToCharacteristic. With no explicit value it always writes
	 * DISABLE_NOTIFICATION_VALUE, whatever the characteristic's properties, and it fires its event
	 * before the queued write runs.
	 */
	public void unsubscribeFromCharacteristic(CharacteristicProxy charProxy, @Kroll.argument(optional=true) String descriptorUUID, @Kroll.argument(optional=true) BufferProxy descriptorValue) {
		if (this.gatt == null) {
			Log.w(logTag, "Called unsubscribeToCharacteristic while peripheral was not connected.");
		} else {
			if (!this.gatt.setCharacteristicNotification(charProxy.getCharacteristic(), false)) {
				this.fireNotificationStateEvent(charProxy, "Failed to unsubscribe from characteristic.");
			} else {
			    if (descriptorUUID == null) {
			    	descriptorUUID = "00002902-0000-1000-8000-00805f9b34fb";
			    }

			    byte[] descValue;
			    
			    if (descriptorValue == null) {
			    	descValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			    } else {
			    	descValue = descriptorValue.getBuffer();
			    }

			    if (!descriptorUUID.equals("")) {
				    BluetoothGattDescriptor descriptor = null;
				    for (BluetoothGattDescriptor d : charProxy.getCharacteristic().getDescriptors()) {
				    	if (d.getUuid().toString().equals(descriptorUUID)) {
				    		descriptor = d;
				    	}
				    }
					if (descriptor != null) {
				    	commandQueue.queueWriteDescriptor(descriptor, descValue);
					} else {
						Log.e(logTag, "Wanted to write discriptor but couldn't find it!");
					}
			    }
			    
			    this.fireNotificationStateEvent(charProxy, null);
			}
		}
	}

	/**
	 * Sends no Bluetooth request, since descriptors come with discovered services. It fires
	 * discoveredDescriptorsForCharacteristics at once for the given characteristic.
	 */
	public void discoverDescriptorsForCharacteristic(CharacteristicProxy charProxy) {
		if (this.gatt == null) {
			Log.w(logTag, "Called discoverDescriptorsForCharacteristic while peripheral was not connected.");
		} else {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", this);
			jsEvent.put("characteristic", charProxy);
			fireEvent("discoveredDescriptorsForCharacteristics", jsEvent);
		}
	}
	
	public void readValueForDescriptor(DescriptorProxy descriptorProxy) {
		if (this.gatt == null) {
			Log.w(logTag, "Called readValueForDescriptor while peripheral was not connected.");
		} else {
			commandQueue.queueReadDescriptor(descriptorProxy.getDescriptor());
		}
	}
	
	/**
	 * Each validation failure only logs a warning. A valid call queues a WRITE_DESC whose result
	 * is fired as wroteValueForDescriptor.
	 */
	public void writeValueForDescriptor(@SuppressWarnings("rawtypes") HashMap params) {
		if (gatt == null) {
			Log.w(logTag, "Called writeValueForDescriptor while peripheral was not connected.");
		} else if (params == null || params.get("descriptor") == null) {
			Log.w(logTag, "The 'descriptor' parameter of writeValueForDescriptor is mandatory.");
		} else if (!(params.get("descriptor") instanceof DescriptorProxy)) {
			Log.w(logTag, "The 'descriptor' parameter of writeValueForDescriptor must be a Descriptor object.");
		} else if (params.get("data") == null) {
			Log.w(logTag, "The 'data' parameter of writeValueForDescriptor is mandatory.");
		} else if (!(params.get("data") instanceof BufferProxy)) {
			Log.w(logTag, "The 'descriptor' parameter of writeValueForDescriptor must be a TiBuffer object.");
		} else {
			BluetoothGattDescriptor descriptor = ((DescriptorProxy)params.get("descriptor")).getDescriptor();
			commandQueue.queueWriteDescriptor(descriptor, ((BufferProxy)params.get("data")).getBuffer());
		}
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it applies only where the argument's
	 * static type is PeripheralProxy. Two proxies match when their BluetoothDevice objects are
	 * equal.
	 */
	public boolean equals(PeripheralProxy otherProxy) {
		return this.device.equals(otherProxy.device);
	}
	
	/**
	 * Returns false without a request when not connected; otherwise it returns the platform's
	 * answer from requestConnectionPriority.
	 */
	public boolean requestConnectionPriority(int connectionPriority) {
		if (gatt == null) {
			Log.w(logTag, "Called requestConnectionPriority while peripheral was not connected.");
			return false;
		} else {
			return gatt.requestConnectionPriority(connectionPriority);
		}
	}
	
	public String getAddress() {
		return device.getAddress();
	}
	
	public String getName() {
		return device.getName();
	}
	
	public int getRSSI() {
		return 0;
	}

	/**
	 * True as soon as connectGatt has returned, before any connectedPeripheral event, so it also
	 * reads true while a connection attempt is still pending.
	 */
	public boolean getIsConnected() {
		return (this.gatt != null);
	}
	
	/**
	 * Results arrive through onServicesDiscovered as discoveredServices, after which getServices
	 * can return the list.
	 */
	public void discoverServices() {
		if (this.gatt == null) {
			Log.w(logTag, "Called discoverServices while peripheral was not connected.");
		} else {
			this.gatt.discoverServices();
		}
	}
	
	public void discoverIncludedServices(@SuppressWarnings("rawtypes") HashMap params) {
		if (this.gatt == null) {
			Log.w(logTag, "Called discoverCharacteristics while peripheral was not connected.");
		} else {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", this);
			fireEvent("discoveredIncludedServices", jsEvent);
		}
	}
	
	/**
	 * Builds a new ServiceProxy for each service on every call. Returns null when not connected,
	 * and an empty array while services are not yet discovered.
	 */
	public Object[] getServices() {
		if (this.gatt == null) {
			Log.w(logTag, "Can't query services while peripheral is not connected.");
			return null;
		} else {
			ArrayList<ServiceProxy> serviceProxies = new ArrayList<ServiceProxy>();
			
			for (BluetoothGattService service : gatt.getServices()) {
				serviceProxies.add(new ServiceProxy(this, service));
			}
			
			return serviceProxies.toArray();
		}
	}

	public void readRSSI() {
		if (this.gatt == null) {
			Log.w(logTag, "Can't read RSSI while peripheral is not connected.");
		} else {
			commandQueue.queueReadRssi();
		}
	}
	
	/**
	 * Each call builds a new callback, so linkUp starts false for every attempt. The callback must
	 * exist before connectGatt, because the platform keeps it for all later events of that
	 * connection.
	 */
	public void connect(BluetoothleModule module, boolean autoConnect) {
		// A previous GATT client is closed first, so connecting again does not leak it.
		if (this.gatt != null) {
			closeGatt();
		}
		this.gattCallback = new PeripheralGattCallback(); 
		this.gatt = device.connectGatt(TiApplication.getInstance(), autoConnect, gattCallback);
		this.commandQueue = new OperationQueue();
	}
	
	/**
	 * Only requests the disconnect. Closing the client and clearing the state happen later, when
	 * onConnectionStateChange reports STATE_DISCONNECTED.
	 */
	public void disconnect() {
		if (this.gatt == null) {
			Log.w(logTag, "Called cancelPeripheralConnection while peripheral was not connected.");
		} else {
			this.gatt.disconnect();
		}

	}
	
	/**
	 * Requires gatt to be non-null. Afterwards queued operations are dropped with the queue, and
	 * getIsConnected reads false.
	 */
	public void closeGatt() {
		this.gatt.close();
		Log.d(logTag, "PeripheralProxy closed GATT connection.");
		this.gatt = null;
		this.commandQueue = null;
		this.gattCallback = null;
	}

	
	public enum OperationType {
		READ_CHAR, WRITE_CHAR, READ_DESC, WRITE_DESC, READ_RSSI
	}
	
	/**
	 * Fields used by each type are: READ_CHAR uses characteristic; WRITE_CHAR uses characteristic,
	 * value and writeType; READ_DESC uses descriptor; WRITE_DESC uses descriptor and value;
	 * READ_RSSI uses none.
	 */
	class Operation {
		OperationType type;
		BluetoothGattCharacteristic characteristic;
		BluetoothGattDescriptor descriptor;
		byte[] value;
		int writeType;
	}
	
	// Runs queued GATT operations one at a time.
	class OperationQueue {
		private Queue<Operation> queue;
		private boolean busy;
		
		public OperationQueue() {
			this.queue = new LinkedList<Operation>();
			this.busy = false;
		}
		
		public boolean isBusy() {
			return this.busy;
		}
		
		public int queueSize() {
			return this.queue.size();
		}
		
		/**
		 * Android GATT accepts only one outstanding request per connection, so this runs
		 * operations strictly one at a time. It returns while an operation is in flight or nothing
		 * is queued. busy is set before polling, so the callback or failure path must call
		 * onOperationComplete to release the queue. The queue's methods are synchronized, since
		 * operations are queued on the script's thread and completed on the GATT callback thread.
		 */
		private synchronized void processNextOperation() {
			if (this.isBusy() || this.queueSize() <= 0) {
				return;
			}
			
			this.busy = true;
			Operation operation = this.queue.poll();
			boolean success = false;
			
			// When the platform call returns true, busy stays set until the matching callback
			// arrives. When it returns false, a failure event with errorCode -1 fires and
			// onOperationComplete moves straight on to the next operation.
			switch (operation.type) {
			case READ_CHAR:
				BluetoothleModule.log("Will read characteristic " + operation.characteristic.getUuid());
				success = gatt.readCharacteristic(operation.characteristic);
				if (success == false) {
					BluetoothleModule.log("mBluetoothGatt.readCharacteristic returned false.");
					KrollDict jsEvent = new KrollDict();
					jsEvent.put("source", PeripheralProxy.this);
					jsEvent.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, operation.characteristic));
					jsEvent.put("errorCode", -1);
					jsEvent.put("errorDescription", "Failed to read characteristic.");
					
					BluetoothleModule.log("Firing updatedValueForCharacteristic with errorCode -1.");
					fireEvent("updatedValueForCharacteristic", jsEvent);
					onOperationComplete();
				}
				
				break;
				
			case WRITE_CHAR:
				BluetoothleModule.log("Will write to characteristic " + operation.characteristic.getUuid());
				
				// Value and write type are set on the shared characteristic object only now, not
				// at queue time. This way two queued writes to the same characteristic do not
				// overwrite each other's bytes before they are sent.
				operation.characteristic.setValue(operation.value);
				operation.characteristic.setWriteType(operation.writeType);
				
				success = gatt.writeCharacteristic(operation.characteristic);
				if (success == false) {
					BluetoothleModule.log("mBluetoothGatt.writeCharacteristic returned false.");
					KrollDict jsEvent = new KrollDict();
					jsEvent.put("source", PeripheralProxy.this);
					jsEvent.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, operation.characteristic));
					jsEvent.put("errorCode", -1);
					jsEvent.put("errorDescription", "Failed to write characteristic.");
					
					BluetoothleModule.log("Firing wroteValueForCharacteristic with errorCode -1.");
					fireEvent("wroteValueForCharacteristic", jsEvent);
					onOperationComplete();
				}

				break;
				
			case READ_DESC:
				success = gatt.readDescriptor(operation.descriptor);
				if (success == false) {
					KrollDict jsEvent = new KrollDict();
					jsEvent.put("source", PeripheralProxy.this);
					jsEvent.put("descriptor", new DescriptorProxy(PeripheralProxy.this, operation.descriptor));
					jsEvent.put("errorCode", -1);
					jsEvent.put("errorDescription", "Failed to read descriptor.");
					
					fireEvent("updatedValueForDescriptor", jsEvent);
					onOperationComplete();
				}
				break;
			
			case WRITE_DESC:
				operation.descriptor.setValue(operation.value);
				
				success = gatt.writeDescriptor(operation.descriptor);
				if (success == false) {
					KrollDict jsEvent = new KrollDict();
					jsEvent.put("source", PeripheralProxy.this);
					jsEvent.put("descriptor", new DescriptorProxy(PeripheralProxy.this, operation.descriptor));
					jsEvent.put("errorCode", -1);
					jsEvent.put("errorDescription", "Failed to write descriptor.");
					
					fireEvent("wroteValueForDescriptor", jsEvent);
					onOperationComplete();
				}
				break;
			
			case READ_RSSI:
				success = gatt.readRemoteRssi();
				if (success == false) {
					KrollDict jsEvent = new KrollDict();
					jsEvent.put("source", PeripheralProxy.this);
					jsEvent.put("errorCode", -1);
					jsEvent.put("errorDescription", "Failed to read RSSI.");
					
					fireEvent("updatedRSSI", jsEvent);
					onOperationComplete();
				}
				break;
				
			default:
				Log.e(logTag, "Internal error: invalid operation");
				processNextOperation();
				break;
			}
		}

		/**
		 * Clears busy and immediately tries the next queued operation. It runs on the callback's
		 * thread or, after a failed request, inside processNextOperation itself.
		 */
		public synchronized void onOperationComplete() {
			this.busy = false;
			this.processNextOperation();
		}

		/**
		 * Each queue method adds an operation and then tries to run it. When the queue is idle,
		 * the GATT request starts at once on the caller's thread.
		 */
		public synchronized void queueReadCharacteristic(final BluetoothGattCharacteristic newCharacteristic) {
			// An anonymous Operation subclass whose instance initializer fills the inherited
			// fields for this type.
			this.queue.add(new Operation() {
				{
					type = OperationType.READ_CHAR;
					this.characteristic = newCharacteristic;
				}
			});
			this.processNextOperation();	
		}

		public synchronized void queueWriteCharacteristic(final BluetoothGattCharacteristic newCharacteristic, final byte[] newValue, final int newWriteType) {
			this.queue.add(new Operation() {
				{
					type = OperationType.WRITE_CHAR;
					// Inside the Operation the inherited fields would shadow parameters of the same
					// names, so the parameters are named apart.
					this.characteristic = newCharacteristic;
					this.value = newValue;
					this.writeType = newWriteType;
				}
			});
			this.processNextOperation();
		}

		public synchronized void queueReadDescriptor(final BluetoothGattDescriptor newDescriptor) {
			this.queue.add(new Operation() {
				{
					type = OperationType.READ_DESC;
					this.descriptor = newDescriptor;
				}
			});
			this.processNextOperation();
		}

		public synchronized void queueWriteDescriptor(final BluetoothGattDescriptor newDescriptor, final byte[] newValue) {
			this.queue.add(new Operation() {
				{
					type = OperationType.WRITE_DESC;
					this.descriptor = newDescriptor;
					this.value = newValue;
				}
			});
			this.processNextOperation();
		}

		public synchronized void queueReadRssi() {
			this.queue.add(new Operation() {
				{
					type = OperationType.READ_RSSI;
				}
			});
			this.processNextOperation();
		}
	}
	
	/**
	 * Its methods run on the platform's Bluetooth callback thread. Each one that answers a queued
	 * request must call onOperationComplete exactly once, or the queue stays busy forever.
	 */
	class PeripheralGattCallback extends BluetoothGattCallback {
		// Set once the link is up, so that a later drop with an error status reads as a disconnect.
		private boolean linkUp;
		    
		public PeripheralGattCallback() {
			super();
		}
		  
		/**
		 * Unsolicited notification or indication data, not a queued request, so the queue is left
		 * alone. It fires the same event name as a completed read, with source, characteristic and
		 * value.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BluetoothleModule.log("Received onCharacteristicChanged callback for " + characteristic.getUuid());
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);
			jsEvent.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, characteristic));
			
			BufferProxy value = new BufferProxy(characteristic.getValue());
			jsEvent.put("value", value);
			
			BluetoothleModule.log("Firing updatedValueForCharacteristic event.");
			fireEvent("updatedValueForCharacteristic", jsEvent);
		}
		    
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothleModule.log("Received onCharacteristicRead callback for " + characteristic.getUuid());
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				jsEvent.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, characteristic));
				
				BufferProxy value = new BufferProxy(characteristic.getValue());
				jsEvent.put("value", value);
			} else {
				jsEvent.put("errorCode", status);
			}
			
			// The queue is released before the event fires, so the next operation may already be
			// dispatched by the time the script sees this result.
			commandQueue.onOperationComplete();
			
			BluetoothleModule.log("Firing updatedValueForCharacteristic event.");
			fireEvent("updatedValueForCharacteristic", jsEvent);
		    }
		    
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothleModule.log("Received onCharacteristicWrite callback for " + characteristic.getUuid());
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				jsEvent.put("errorCode", status);
				jsEvent.put("errorDescription", "Error while writing descriptor.");
			}
			
			// The characteristic key is added only when the platform passes a non-null
			// characteristic.
			if (characteristic != null) {
				jsEvent.put("characteristic", new CharacteristicProxy(PeripheralProxy.this, characteristic));
			}
			
			commandQueue.onOperationComplete();
			
			BluetoothleModule.log("Firing wroteValueForCharacteristic event.");
			fireEvent("wroteValueForCharacteristic", jsEvent);
		    }
		  
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The client is closed before the event is built. Listeners therefore already see
			// isConnected as false, and any queued operations are discarded.
			if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				closeGatt();
			}
			
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("peripheral", PeripheralProxy.this);

  			// A non-success status is reported as a failed disconnect if the new state still looks
  			// connected, as a lost connection if the link was up, and as a failed connection
  			// otherwise. A success status with CONNECTING or DISCONNECTING fires nothing.
  			if (status != BluetoothGatt.GATT_SUCCESS) {
  				jsEvent.put("errorCode", status);
  				if (newState == BluetoothProfile.STATE_CONNECTING || newState == BluetoothProfile.STATE_CONNECTED) {
  					jsEvent.put("errorDescription", "Disconnect attempt failed.");
					module.fireEvent("disconnectedPeripheral", jsEvent);
				} else if (linkUp) {
					jsEvent.put("errorDescription", "Connection lost.");
					module.fireEvent("disconnectedPeripheral", jsEvent);
				} else {
					jsEvent.put("errorDescription", "Connection attempt failed.");
					module.fireEvent("failedToConnectPeripheral", jsEvent);
				}
  			} else {
  				// Only a successful CONNECTED sets linkUp. This flag later lets an error status be
  				// reported as a lost connection rather than a failed connect.
  				if (newState == BluetoothProfile.STATE_CONNECTED) {
  					linkUp = true;
  					module.fireEvent("connectedPeripheral", jsEvent);
  				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
  					module.fireEvent("disconnectedPeripheral", jsEvent);
  				}
  			}
		}
		  
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				jsEvent.put("descriptor", new DescriptorProxy(PeripheralProxy.this, descriptor));
			} else {
				jsEvent.put("errorCode", status);
				jsEvent.put("errorDescription", "Error while reading descriptor.");
			}
			
			// Releases the queue first, like the other result callbacks, then reports the
			// descriptor or the error status.
			commandQueue.onOperationComplete();
			fireEvent("updatedValueForDescriptor", jsEvent);
		}
		    
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				jsEvent.put("descriptor", new DescriptorProxy(PeripheralProxy.this, descriptor));
			} else {
				jsEvent.put("errorCode", status);
				jsEvent.put("errorDescription", "Error while writing descriptor.");
			}
			
			commandQueue.onOperationComplete();
			fireEvent("wroteValueForDescriptor", jsEvent);
		}
		
		
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);
			jsEvent.put("RSSI", rssi);
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				jsEvent.put("errorCode", status);
				jsEvent.put("errorDescription", "Error while reading RSSI.");
			}
			
			// RSSI is included even when the status is an error, so listeners must check errorCode
			// before using it.
			commandQueue.onOperationComplete();
			fireEvent("updatedRSSI", jsEvent);
		}
		  
		/**
		 * Ignored on purpose, because no queued operation type starts a reliable write.
		 */
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			return;
		}
		  
		/**
		 * Service discovery does not go through the queue, so there is no onOperationComplete
		 * here. A non-success status is passed through as errorCode.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("source", PeripheralProxy.this);

			if (status != BluetoothGatt.GATT_SUCCESS) {
				jsEvent.put("errorCode", status);
  				jsEvent.put("errorDescription", "Error while discovering services.");
			}
			
			fireEvent("discoveredServices", jsEvent);
		}
	}
}
