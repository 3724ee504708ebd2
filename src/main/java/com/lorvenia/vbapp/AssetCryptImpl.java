package com.lorvenia.vbapp;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * The app's asset crypt. The app's script assets are not part of this build, so it holds none and
 * gives null for every path.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	@Override
	public String readAsset(String path)
	{
		return null;
	}
}
