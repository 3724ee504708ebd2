/*
 * Holds the app's custom maps-receive permission name as a string constant.
 */
package com.lorvenia.vbapp;

public final class Manifest
{
	public static final class permission 
	{
		public static final String MAPS_RECEIVE="com.lorvenia.vbapp.permission.MAPS_RECEIVE";
	}
}
