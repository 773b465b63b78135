package com.talterix.util;

/**
 * A simulated bike, used instead of a Bluetooth device when Utils.shouldSimulateBikes(); two are
 * the same bike when their addresses match.
 */
public class TestDevice {

    private final String name;
    private final String address;

    public TestDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        // Only the address counts and the name is ignored. hashCode follows the same rule, so a
        // set or map holds one entry per address.
        return o instanceof TestDevice && address.equals(((TestDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
