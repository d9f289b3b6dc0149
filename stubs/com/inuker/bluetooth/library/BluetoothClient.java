// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Searches, connects, writes and notifies through the default BluetoothAdapter. Each device's
 * operations run one after another on the main thread, and the responses are delivered there;
 * code 0 is success.
 */
public class BluetoothClient {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<BluetoothStateListener, BroadcastReceiver> stateReceivers = new HashMap<>();

    private SearchResponse searchResponse;
    private Deque<SearchRequest.Step> steps;
    private SearchRequest.Step step;
    private final Runnable nextStep = this::nextStep;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result.getDevice());
        }
    };

    private final BroadcastReceiver classicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            found((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isBluetoothOpened() {
        return adapter.isEnabled();
    }

    public void openBluetooth() {
        adapter.enable();
    }

    /**
     * A listener that is already registered is not registered again.
     */
    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        if (stateReceivers.containsKey(listener)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        stateReceivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        BroadcastReceiver receiver = stateReceivers.remove(listener);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopStep();
        searchResponse = response;
        steps = new ArrayDeque<>(request.getSteps());
        response.onSearchStarted();
        nextStep();
    }

    /**
     * Stops the running step and drops the ones after it.
     */
    public void stopSearch() {
        if (searchResponse != null) {
            stopStep();
            SearchResponse response = searchResponse;
            searchResponse = null;
            response.onSearchCanceled();
        }
    }

    private void found(BluetoothDevice device) {
        if (searchResponse != null) {
            searchResponse.onDeviceFounded(new SearchResult(device));
        }
    }

    private void nextStep() {
        stopStep();
        step = steps.poll();
        if (step == null) {
            SearchResponse response = searchResponse;
            searchResponse = null;
            response.onSearchStopped();
            return;
        }
        if (step.classic) {
            context.registerReceiver(classicReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            adapter.startDiscovery();
        } else {
            adapter.getBluetoothLeScanner().startScan(scanCallback);
        }
        handler.postDelayed(nextStep, step.duration);
    }

    private void stopStep() {
        handler.removeCallbacks(nextStep);
        if (step == null) {
            return;
        }
        if (step.classic) {
            adapter.cancelDiscovery();
            context.unregisterReceiver(classicReceiver);
        } else {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        step = null;
    }

    public void connect(String mac, final BleConnectOptions options, final BleConnectResponse response) {
        ask(mac, device -> {
            // A successful connect hands over an empty BleGattProfile in this stub, unlike the
            // library, whose profile carries the discovered services.
            device.pending = code -> response.onResponse(code, code == 0 ? new BleGattProfile() : null);
            device.options = options;
            device.connectTries = 0;
            device.discoverTries = 0;
            if (device.connected) {
                device.finish(0);
            } else {
                device.open();
            }
        });
    }

    public void write(String mac, final UUID service, final UUID character, final byte[] value,
                      final BleWriteResponse response) {
        ask(mac, device -> {
            device.pending = response::onResponse;
            BluetoothGattCharacteristic c = device.characteristic(service, character);
            if (c == null || !c.setValue(value) || !device.gatt.writeCharacteristic(c)) {
                device.finish(-1);
            }
        });
    }

    public void notify(String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        ask(mac, device -> {
            device.pending = response::onResponse;
            BluetoothGattCharacteristic c = device.characteristic(service, character);
            BluetoothGattDescriptor config = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
            if (config == null || !device.gatt.setCharacteristicNotification(c, true)
                    || !config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || !device.gatt.writeDescriptor(config)) {
                device.finish(-1);
            } else {
                device.notifies.put(character, response);
            }
        });
    }

    public void disconnect(final String mac) {
        handler.post(() -> {
            Device device = devices.remove(mac);
            if (device != null) {
                device.operations.clear();
                handler.removeCallbacks(device.timeout);
                device.close();
            }
        });
    }

    /**
     * Queues an operation of that device on the main thread. It sets the device's pending response
     * first; the gatt callback that ends it calls finish, which starts the next one.
     */
    private void ask(final String mac, final Consumer<Device> operation) {
        handler.post(() -> {
            Device device = devices.get(mac);
            if (device == null) {
                device = new Device(mac);
                devices.put(mac, device);
            }
            device.operations.add(operation);
            if (device.pending == null) {
                device.next();
            }
        });
    }

    private class Device extends BluetoothGattCallback {
        final String mac;
        final Deque<Consumer<Device>> operations = new ArrayDeque<>();
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
        IntConsumer pending;
        BluetoothGatt gatt;
        boolean connected;
        final Runnable timeout = () -> {
            if (connected) {
                discoverFailed();
            } else {
                connectFailed();
            }
        };
        BleConnectOptions options;
        int connectTries;
        int discoverTries;

        Device(String mac) {
            this.mac = mac;
        }

        void next() {
            Consumer<Device> operation = operations.poll();
            if (operation != null) {
                operation.accept(this);
            }
        }

        void finish(int code) {
            handler.removeCallbacks(timeout);
            IntConsumer response = pending;
            pending = null;
            options = null;
            if (response != null) {
                response.accept(code);
                next();
            }
        }

        void open() {
            connectTries++;
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
            handler.postDelayed(timeout, options.getConnectTimeout());
        }

        void connectFailed() {
            handler.removeCallbacks(timeout);
            close();
            if (connectTries <= options.getConnectRetry()) {
                open();
            } else {
                finish(-1);
            }
        }

        void discover() {
            discoverTries++;
            handler.postDelayed(timeout, options.getServiceDiscoverTimeout());
            if (!gatt.discoverServices()) {
                discoverFailed();
            }
        }

        void discoverFailed() {
            handler.removeCallbacks(timeout);
            if (discoverTries <= options.getServiceDiscoverRetry()) {
                discover();
            } else {
                close();
                finish(-1);
            }
        }

        void close() {
            connected = false;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            BluetoothGattService s = connected ? gatt.getService(service) : null;
            return s == null ? null : s.getCharacteristic(character);
        }

        /**
         * Runs a callback of the current gatt on the main thread; those of a closed one are dropped.
         */
        private void post(final BluetoothGatt from, final Runnable callback) {
            handler.post(() -> {
                if (from == gatt) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            post(g, () -> {
                boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                if (options != null && !up) {
                    connectFailed();
                } else if (options != null && !connected) {
                    handler.removeCallbacks(timeout);
                    connected = true;
                    discover();
                } else if (!up) {
                    close();
                    finish(-1);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            post(g, () -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    finish(0);
                } else {
                    discoverFailed();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            post(g, () -> finish(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
            post(g, () -> finish(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic c,
                                            final byte[] value) {
            post(g, () -> {
                BleNotifyResponse response = notifies.get(c.getUuid());
                if (response != null) {
                    response.onNotify(c.getService().getUuid(), c.getUuid(), value);
                }
            });
        }
    }
}
