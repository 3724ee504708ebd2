package com.telvevia.bluetoothle;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;

/**
 * One sighting of an iBeacon, parsed from the advertising record of a scan. Two sightings are equal
 * when UUID, major and minor are, so a newer sighting replaces an older one of the same beacon.
 */
@Kroll.proxy
public class BeaconProxy extends KrollProxy
{
	private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
	// company id (2), 0x02, 0x15, UUID (16), major (2), minor (2), measured power (1)
	private static final int IBEACON_DATA_LENGTH = 25;

	private final String uuid;
	private final int major;
	private final int minor;
	private final int measuredPower;
	private final int rssi;
	private final Date lastSeen = new Date();

	private BeaconProxy(String uuid, int major, int minor, int measuredPower, int rssi)
	{
		super();
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
	}

	/**
	 * Walks the record's advertising structures (length, type, data) for manufacturer data that
	 * holds an iBeacon; null when there is none.
	 */
	public static BeaconProxy fromScanRecord(byte[] scanRecord, int rssi)
	{
		int i = 0;
		while (scanRecord != null && i < scanRecord.length) {
			int length = scanRecord[i] & 0xFF;
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			int data = i + 2;
			if ((scanRecord[i + 1] & 0xFF) == AD_TYPE_MANUFACTURER_DATA && length - 1 >= IBEACON_DATA_LENGTH
					&& scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
				ByteBuffer proximityUuid = ByteBuffer.wrap(scanRecord, data + 4, 16);
				String uuid = new UUID(proximityUuid.getLong(), proximityUuid.getLong()).toString().toUpperCase(Locale.US);
				int major = ((scanRecord[data + 20] & 0xFF) << 8) | (scanRecord[data + 21] & 0xFF);
				int minor = ((scanRecord[data + 22] & 0xFF) << 8) | (scanRecord[data + 23] & 0xFF);
				return new BeaconProxy(uuid, major, minor, scanRecord[data + 24], rssi);
			}
			i += length + 1;
		}
		return null;
	}

	public static BeaconProxy fromAdvertisementData(byte[] advertisementData, int rssi)
	{
		return fromScanRecord(advertisementData, rssi);
	}

	@Kroll.getProperty
	public String getUUID()
	{
		return uuid;
	}

	@Kroll.getProperty
	public int getMajor()
	{
		return major;
	}

	@Kroll.getProperty
	public int getMinor()
	{
		return minor;
	}

	/**
	 * Estimated distance in metres from the RSSI and the measured power (the RSSI at 1 m); -1 when
	 * the RSSI is unknown (0).
	 */
	@Kroll.getProperty
	public double getAccuracy()
	{
		if (rssi == 0) {
			return -1.0;
		}
		double ratio = rssi * 1.0 / measuredPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		}
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	@Kroll.getProperty
	public int getProximity()
	{
		double accuracy = getAccuracy();
		if (accuracy < 0) {
			return BluetoothleModule.BEACON_PROXIMITY_UNKNOWN;
		} else if (accuracy < 0.5) {
			return BluetoothleModule.BEACON_PROXIMITY_IMMEDIATE;
		} else if (accuracy < 4.0) {
			return BluetoothleModule.BEACON_PROXIMITY_NEAR;
		}
		return BluetoothleModule.BEACON_PROXIMITY_FAR;
	}

	public Date getLastSeen()
	{
		return lastSeen;
	}

	@Override
	public boolean equals(Object that)
	{
		if (!(that instanceof BeaconProxy)) {
			return false;
		}
		BeaconProxy other = (BeaconProxy) that;
		return uuid.equals(other.uuid) && major == other.major && minor == other.minor;
	}

	@Override
	public int hashCode()
	{
		return (uuid.hashCode() * 31 + major) * 31 + minor;
	}
}
