/*
 * The root launch activity adds nothing and inherits all behaviour from TiRootActivity.
 */
package com.lorvenia.vbapp;

import org.appcelerator.titanium.TiRootActivity;

public final class VbAppActivity
	extends TiRootActivity
{
}
