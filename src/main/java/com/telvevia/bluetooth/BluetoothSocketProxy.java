package com.telvevia.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollPropertyChange;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxyListener;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;

import ti.modules.titanium.BufferProxy;

public class BluetoothSocketProxy extends KrollProxy implements KrollProxyListener
{	
	private static final String TAG = "BluetoothModule";
	/**
	 * 0x8000 is 32768 bytes. A change here affects only ConnectedThread instances created after
	 * it.
	 */
	private int readBufferSize = 0x8000;
		
	BluetoothSocket socket;
	ConnectThread connectThread;
	ConnectedThread connectedThread;
	
	public BluetoothSocketProxy() {
		super();
	    setModelListener(this);
	}
	
	/**
	 * This constructor skips setModelListener, so processProperties is not hooked for accepted
	 * sockets.
	 */
	public BluetoothSocketProxy(BluetoothSocket sock) {
		socket = sock;
	}

	@Kroll.method
	public void connect() {
		// Only one connect attempt at a time; while one is running, this call leaves it running.
		if (connectThread != null && connectThread.isAlive()) {
			return;
		}
		
		connectThread = new ConnectThread();
		connectThread.start();
	}
	
	@Kroll.method
	public void cancelConnect() {
		if (connectThread != null && connectThread.isAlive()) {
			connectThread.cancel();
		} else {
			Log.w(TAG, "cancelConnect called while connection attempt not in progress.");
		}
	}
	
	@Kroll.method
	public boolean isConnecting() {
		return connectThread != null && connectThread.isAlive();
	}
	
	@Kroll.method
	void close() {
		synchronized (this) {
            if (socket != null) {
            	try {
            		socket.close();
            		// The field is cleared only on a successful close; after that, isConnected
            		// returns false.
            		socket = null;
            		} catch (IOException e) { 
        				KrollDict event = new KrollDict();
        				event.put("errorMessage", "Socket close failed with IOException: " + e);
        				event.put("socket", this);
        				fireEvent("error", event);
            		}
            }
        }
	}
	
	@Kroll.method
	public void write(final BufferProxy buffer) {
		ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
        	// Writes are dropped silently unless a reading thread is alive.
        	if (connectedThread == null || !connectedThread.isAlive()) {
        		return;
        	}
            r = connectedThread;
        }
        
        // Perform the write outside the lock
        r.write(buffer.getBuffer());
	}
	
	@Kroll.method
	public boolean isConnected() { 
		if (socket == null) {
			return false;
		}
		
		// isConnected is looked up via reflection since older API levels lack it
		ReflectionHelper.ReflectionResult result = ReflectionHelper.invokeMethod(socket, "isConnected", null, null);
		if (result.error != null){ 
			Log.d(TAG, "Could not determine socket state; API level not high enough?");
			Log.d(TAG, result.error.toString());
			return false;
		} else {
			return (Boolean)result.value;
		}
	}
	
	@Kroll.method
	public BluetoothDeviceProxy getRemoteDevice() {
		return socket != null? new BluetoothDeviceProxy(socket.getRemoteDevice()) : null;
	}
	
	@Kroll.method
	@Kroll.getProperty
	public int getReadBufferSize() {
		return readBufferSize;
	}
	
	@Kroll.method
	@Kroll.setProperty
	public void setReadBufferSize(int newReadBufferSize) {
		readBufferSize = newReadBufferSize;
	}

	public void startConnectedThread() {
		connectedThread = new ConnectedThread();
		connectedThread.start();
	}
	
    /**
     * Connects off the caller's thread. On success it starts reading before firing "connected"; on
     * failure it fires "error" and closes the socket.
     */
    private class ConnectThread extends Thread {
        public void run() {
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
            	if (socket == null) {
            		throw new IOException("Socket was not created");
            	}
            	socket.connect();
            } catch (IOException e) {
				KrollDict event = new KrollDict();
				event.put("errorMessage", "Socket connection attempt failed with IOException: " + e);
				event.put("socket", BluetoothSocketProxy.this);
				fireEvent("error", event);
                // Unable to connect; close client socket and get out
                try {
                	if (socket != null) {
                		synchronized (BluetoothSocketProxy.this) {
                			socket.close();
                		}
                    }
                } catch (IOException eClose) {
                	KrollDict eventClose = new KrollDict();
                	eventClose.put("errorMessage", "Unable to close socket during connect failed with IOException: " + eClose);
    				eventClose.put("socket", BluetoothSocketProxy.this);
                	fireEvent("error", eventClose);
                }
                return;
            }
            
            startConnectedThread();
            
        	KrollDict event = new KrollDict();
        	event.put("socket", BluetoothSocketProxy.this);
        	fireEvent("connected", event);
        }

        /* Closes the socket to abort the connection attempt */
        public void cancel() {
            try {
            	synchronized (BluetoothSocketProxy.this) {
            		socket.close();
            	}
            } catch (IOException e) { 
				KrollDict event = new KrollDict();
				event.put("errorMessage", "Could not close socket: " + e);
				event.put("socket", BluetoothSocketProxy.this);
				fireEvent("error", event);
            }
        }
    }

    /**
     * Owns the socket streams. Each read becomes one "receivedData" event, and the end of the
     * stream or any read error ends the thread with "disconnected".
     */
    private class ConnectedThread extends Thread {
        private final InputStream inputStream;
        private final OutputStream outputStream;
        
        public ConnectedThread() {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            	// On failure both streams stay null, so run and write will throw
            	// NullPointerException.
            	Log.e(TAG, "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() { 
            byte[] buffer = new byte[readBufferSize];  // buffer store for the stream
            int bytes; // bytes returned from read()
            
            // An accepted socket is read only once its connectionReceived event has been handled.
            synchronized (BluetoothSocketProxy.this) {
            }
            
            // Keep listening to the InputStream until an exception occurs
            while (true) {
                try {
                	// read returns -1 at end of stream, which ends the thread with "disconnected".
                	bytes = inputStream.read(buffer);
                	if (bytes < 0) {
                		throw new IOException("End of stream");
                	}
                	KrollDict event = new KrollDict();
                	// The data is copied to exactly the bytes read, e.g. 5 bytes out of a
                	// 32768-byte buffer.
                	event.put("data", new BufferProxy(Arrays.copyOf(buffer, bytes)));
                	event.put("socket", BluetoothSocketProxy.this);
                	fireEvent("receivedData", event);
                } catch (IOException e) {
                    KrollDict event = new KrollDict();
                	event.put("message", e.getLocalizedMessage());
                	event.put("socket", BluetoothSocketProxy.this);
                	fireEvent("disconnected", event);
					break;
                }
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] bytes) {
            try {
                outputStream.write(bytes);
            } catch (IOException e) { 
            	KrollDict event = new KrollDict();
            	event.put("errorMessage", "Socket write failed with IOException: " + e);
            	event.put("socket", BluetoothSocketProxy.this);
                fireEvent("error", event);
            }
        }
    }

	@Override
	public void listenerAdded(String type, int count, KrollProxy proxy) {	
	}

	@Override
	public void listenerRemoved(String type, int count, KrollProxy proxy) {
	}

	/**
	 * Builds the socket once, from uuid, remoteDevice and optional secure (default false). Once a
	 * socket exists, later calls only log a warning.
	 */
	@Override
	public void processProperties(KrollDict properties) {
		if (socket == null) {
			boolean secure = false;
			
			if (properties.containsKey("secure")) {
				secure = properties.getBoolean("secure");
			}
			
			if (properties.containsKey("uuid")) {
				UUID uuid = UUID.fromString(ReflectionHelper.normalizeUuid(properties.getString("uuid")));
                
				if (properties.containsKey("remoteDevice")) {
					// The cast assumes remoteDevice holds a BluetoothDeviceProxy; anything else
					// throws ClassCastException.
					BluetoothDeviceProxy remoteDevice = (BluetoothDeviceProxy)properties.get("remoteDevice");
					
					try {
						if (secure) {
							socket = remoteDevice.getDevice().createRfcommSocketToServiceRecord(uuid);
						} else { 
							socket = remoteDevice.getDevice().createInsecureRfcommSocketToServiceRecord(uuid);
						}
					} catch (IOException e) {
						KrollDict event = new KrollDict();
						event.put("errorMessage", "Could not create socket: " + e);
						fireEvent("error", event);
					}
				} else {
					Log.e(TAG, "remoteDevice is a mandatory parameter");
				}
			} else {
				Log.e(TAG, "uuid is a mandatory parameter");
			}
		} else {
			Log.w(TAG, "Changing properties post-creation is not supported.");
		}
	}

	@Override
	public void propertiesChanged(List<KrollPropertyChange> changes,
			KrollProxy proxy) {
	}

	@Override
	public void propertyChanged(String key, Object oldValue, Object newValue,
			KrollProxy proxy) {
	}
	
}
