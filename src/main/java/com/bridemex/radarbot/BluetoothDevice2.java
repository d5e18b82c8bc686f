package com.bridemex.radarbot;

/**
 * A Bluetooth device chosen for auto start. Two devices are equal when their addresses are.
 */
public class BluetoothDevice2 {
    public String name;
    public String address;

    public BluetoothDevice2(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BluetoothDevice2 && address != null && address.equals(((BluetoothDevice2) other).address);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }
}
