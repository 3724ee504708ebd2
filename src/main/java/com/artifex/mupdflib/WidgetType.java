/*
 * Enumerates five widget kinds, one of them NONE.
 */
package com.artifex.mupdflib;

public enum WidgetType {
	NONE,
	TEXT,
	LISTBOX,
	COMBOBOX,
	SIGNATURE
}
