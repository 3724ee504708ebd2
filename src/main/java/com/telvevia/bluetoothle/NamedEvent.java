package com.telvevia.bluetoothle;

import org.appcelerator.kroll.KrollDict;

/**
 * Associates an event name with its data.
 */
public class NamedEvent {
	/**
	 * Name under which the data is fired.
	 */
	public String name;
	public KrollDict data;

	public NamedEvent(String name, KrollDict data) {
		this.name = name;
		this.data = data;
	}
}
