package com.lorvenia.vbapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.telvevia.bluetoothle.BeaconRegionProxy;
import com.telvevia.bluetoothle.BluetoothleModule;
import com.telvevia.bluetoothle.ScanService;

/** The host's part for tests and the start: the running app, Android binding the scan service, script listeners. */
public final class Host
{
	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** A script's object literal, as the runtime hands it to a method. */
	public static HashMap<String, Object> args(Object... pairs)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** Runs what is due on the main looper (broadcasts, service connections). */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits until the AsyncTasks queued so far have run, then runs what they posted. */
	public static void finishAsyncTasks() throws Exception
	{
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(5, TimeUnit.SECONDS);
		idle();
	}

	/** Constructs the module as the runtime does, with ScanService bound as Android binds it. */
	public static BluetoothleModule leModule() throws Exception
	{
		Intent intent = new Intent(app(), ScanService.class);
		ServiceController<ScanService> service = Robolectric.buildService(ScanService.class, intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(app(), ScanService.class), service.get().onBind(intent));
		BluetoothleModule module = new BluetoothleModule();
		service.create();
		idle();
		return module;
	}

	/** The process ends and Android starts a new one: the app's statics as it has them, the Application created again, no activity. */
	public static void newProcess() throws Exception
	{
		BeaconRegionProxy.scanService.onDestroy();
		BeaconRegionProxy.scanService = null;
		ScanService.bluetoothModule = null;
		Field module = BeaconRegionProxy.class.getDeclaredField("module");
		module.setAccessible(true);
		module.set(null, null);
		Field pendingEvents = BeaconRegionProxy.class.getDeclaredField("pendingEvents");
		pendingEvents.setAccessible(true);
		((List<?>) pendingEvents.get(null)).clear();
		app().onCreate();
	}

	/** Script listeners: records each event that a proxy fires for the given names. */
	public static final class Events
	{
		private final List<String> names = new ArrayList<String>();
		private final List<Object> data = new ArrayList<Object>();

		public Events on(KrollProxy proxy, String... eventNames)
		{
			for (String name : eventNames) {
				proxy.addEventListener(name, d -> {
					synchronized (this) {
						names.add(name);
						data.add(d);
					}
				});
			}
			return this;
		}

		public synchronized int count(String name)
		{
			int n = 0;
			for (String each : names) {
				n += each.equals(name) ? 1 : 0;
			}
			return n;
		}

		public synchronized List<String> names()
		{
			return new ArrayList<String>(names);
		}

		/** The data of the latest such event, waiting up to 5 s for one; fails if none came. */
		public KrollDict last(String name) throws InterruptedException
		{
			for (int i = 0; i < 500 && count(name) == 0; i++) {
				Thread.sleep(10);
			}
			synchronized (this) {
				int at = names.lastIndexOf(name);
				if (at < 0) {
					throw new AssertionError("no " + name + " event; got " + names);
				}
				return (KrollDict) data.get(at);
			}
		}
	}
}
