// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
