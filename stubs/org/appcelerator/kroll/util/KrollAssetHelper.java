/*
 * Stand-in for the script-app framework's KrollAssetHelper: holds the app's asset crypt.
 */
package org.appcelerator.kroll.util;

public class KrollAssetHelper
{
	/** Gives the app's hidden assets by path; null for an asset it does not hold. */
	public interface AssetCrypt
	{
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;

	public static void setAssetCrypt(AssetCrypt crypt)
	{
		assetCrypt = crypt;
	}

	public static AssetCrypt getAssetCrypt()
	{
		return assetCrypt;
	}
}
