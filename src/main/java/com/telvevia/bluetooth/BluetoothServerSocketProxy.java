package com.telvevia.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.util.TiConvert;

public class BluetoothServerSocketProxy extends KrollProxy
{
	private BluetoothServerSocket serverSocket;
	/**
	 * startAccept starts a thread unless one is running, and stopAccept clears it.
	 */
	private AcceptThread acceptThread; // Maintain handle to able to stop listening
		
	public BluetoothServerSocketProxy(BluetoothServerSocket newServerSocket) {
		serverSocket = newServerSocket;
	}
	
	@Kroll.method
	public void startAccept(@Kroll.argument(optional=true) HashMap args) {
		boolean keepListening = true;
		
		// keepListening defaults to true. If it is false, one connection is accepted.
		if (args != null && args.containsKey("keepListening")) {
			keepListening = TiConvert.toBoolean(args, "keepListening");
		}
		
		// Cancelling would close the shared server socket for good, so a running thread goes on
		// accepting with the new keepListening.
		if (acceptThread != null && acceptThread.isAlive()) {
			acceptThread.listening = keepListening;
			return;
		}
		
		acceptThread = new AcceptThread(keepListening);
		acceptThread.start();
	}
	
	@Kroll.method
	public void stopAccept() {
		// Does nothing if accept was never started.
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}
	
	@Kroll.method
	public boolean isAccepting() {
		return acceptThread != null && acceptThread.isAlive();
	}

	@Kroll.method
	public void close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) { 
				KrollDict event = new KrollDict();
				event.put("errorMessage", "Server socket close failed with IOException: " + e);
				fireEvent("error", event);
				return;
			}
			
			fireEvent("closed", null);
		}
	}
	
	private class AcceptThread extends Thread {
		private volatile boolean listening = true;

		public AcceptThread(boolean keepListening) {
			listening = keepListening;
		}
		
	    public void run() {
	        BluetoothSocket socket = null;
	        
	        // Accepts at least once; with keepListening the loop ends only when accept throws, for
	        // example after cancel closes the socket.
	        do {
				KrollDict event = new KrollDict();
        
	            try {
	                socket = serverSocket.accept();
	            } catch (IOException e) {
				    event.put("errorMessage", "Server socket accept failed with IOException: " + e);
					fireEvent("error", event);
	                break;
	            }
	            
	            if (socket != null) {
	            	BluetoothSocketProxy socketProxy = new BluetoothSocketProxy(socket);

	            	// Start reading before the socket is handed out with the event. The reading
	            	// thread waits for this lock, so data sent at once reaches the listeners that
	            	// the event's handlers add.
	            	synchronized (socketProxy) {
	            		socketProxy.startConnectedThread();
	            		
	            		event.put("socket", socketProxy);
	            		fireEvent("connectionReceived", event);
	            	}
	            }
	        } while (listening);
	    }

	    public void cancel() {
	        try {
	            serverSocket.close();
	        } catch (IOException e) { 
				KrollDict event = new KrollDict();
				event.put("errorMessage", "Could not close server socket: " + e);
				fireEvent("error", event);
	        }
	    }
	}
}
