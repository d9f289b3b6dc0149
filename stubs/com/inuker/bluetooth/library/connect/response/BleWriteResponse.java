// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
