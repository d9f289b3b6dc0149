// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library.model;

/**
 * Handed to a successful connect; the SDK reads nothing from it.
 */
public class BleGattProfile {
}
