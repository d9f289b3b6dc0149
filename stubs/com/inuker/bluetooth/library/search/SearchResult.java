// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    private final BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * @return the device's name, or "NULL" when it has none
     */
    public String getName() {
        String name = device.getName();
        return name == null ? "NULL" : name;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
