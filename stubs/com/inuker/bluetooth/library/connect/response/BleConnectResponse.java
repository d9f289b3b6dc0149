// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * Code 0 is success; data is null on failure.
 */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
