package com.talterix.ble.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One advertising-data structure (length, type, data) of a BLE scan record.
 */
public class AdRecord {

	private final int type;
	private final byte[] data;

	private AdRecord(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	/** Splits a raw scan record into its structures; a zero length ends the significant part. */
	public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
		List<AdRecord> records = new ArrayList<AdRecord>();
		int index = 0;
		while (index < scanRecord.length) {
			int length = scanRecord[index] & 0xFF;
			if (length == 0) {
				break;
			}
			records.add(new AdRecord(scanRecord[index + 1] & 0xFF,
					Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
			// Skips the length byte itself plus length further bytes.
			index += 1 + length;
		}
		return records;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("type 0x%02X:", type));
		for (byte b : data) {
			sb.append(String.format(" %02X", b));
		}
		return sb.toString();
	}
}
