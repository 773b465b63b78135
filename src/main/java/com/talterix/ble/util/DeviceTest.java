package com.talterix.ble.util;

/**
 * A device row of the device list (DeviceListTestAdapter); two rows are the same device when their names match.
 */
public class DeviceTest {

	private final String name;

	public DeviceTest(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Name only, so two devices with one name are one row. name must not be null.
		return o instanceof DeviceTest && name.equals(((DeviceTest) o).name);
	}

	@Override
	public int hashCode() {
		// Matches equals, so hash-based collections also merge rows by name.
		return name.hashCode();
	}
}
