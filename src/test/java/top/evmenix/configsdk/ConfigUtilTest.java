/*
 * Drives ConfigUtil end to end against simulated devices. device() builds a peer with a write
 * characteristic and a notify characteristic, and each test starts the flow with startBluConfig or
 * connectBlue. The tests then feed scan results, connection changes and notifications through the
 * shadows and pump the main looper. The listener records every state, error and written part in
 * shared lists, whose exact order the tests assert. Work on the SDK's pool thread is awaited with
 * waitFor, while idleFor reaches timeouts by advancing the fake clock.
 */
package top.evmenix.configsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

/**
 * Drives ConfigUtil as an app does; the device is simulated through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The name is 34 bytes, so the frame is 6 leading bytes + 34 + 2 for "pw" + 3 trailing = 45
     * bytes, which the 20-byte split cuts into parts of 20, 20 and 5.
     */
    private static final String NAME = "a-wifi-name-of-thirty-four-bytes!!";
    private static final String MAC = "AA:BB:CC:DD:EE:02";

    /**
     * These lists are synchronized because the listener can be called from the SDK's pool thread
     * while waitFor reads them from the test thread.
     */
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<byte[]> parts = new ArrayList<>();
    private volatile boolean success;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGatt gatt;
    private Activity activity;

    private final OnStateChangeListener listener = new OnStateChangeListener() {
        @Override
        public void onConfig(int state) {
            // gatt is set only in connectAndReport, so parts stays empty in the other tests. Each
            // writing or write-done state is paired with the last bytes the shadow gatt took,
            // which gives the parts in write order.
            if (gatt != null && (state == ConfigCode.STATE_WRITING_DATA || state == ConfigCode.STATE_WRITE_DONE)) {
                parts.add(shadowOf(gatt).getLatestWrittenBytes());
            }
            states.add(state);
        }

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onError(int error) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() {
        // With Bluetooth on and coarse location granted, startBluConfig goes straight to scanning;
        // single tests switch one of these off.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ConfigUtil init(ConfigUtil util) {
        // The filter "DEV" is what lets the device named DEV-7 match while PHONE is passed over.
        util.wifiName(NAME).wifiPwd("pw").macContainSting("DEV").setOnStateChangeListener(listener);
        return util;
    }

    /** A device with the SDK's service: 0002 to write, 0003 to notify. */
    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, 0, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        // The interceptor runs on every connectGatt, so a retried connection also finds the
        // service and can enable notifications on 0003.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
        });
        return device;
    }

    private List<ScanCallback> scans() {
        // This is a copy, so a callback that stops the scan while found() is walking the list
        // cannot change the list under the loop.
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    private void found(BluetoothDevice device, boolean classic) {
        // A classic result goes out as an ACTION_FOUND broadcast, which reaches only a receiver
        // registered during a classic search step; LE results go to every registered scan
        // callback.
        if (classic) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        for (ScanCallback callback : scans()) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0L));
        }
        idle();
    }

    private BluetoothGatt lastGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect attempt, retries included, opens a new gatt, so the newest one is the live
        // one.
        return gatts.get(gatts.size() - 1);
    }

    private static void idle() {
        // idle() runs only tasks that are already due; idleFor also moves the fake clock, which is
        // how the 16 s and 30 s limits are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the pool thread's work shows, for at most 5 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Real time bounds this loop because the pool thread runs on the real clock; each pass
        // runs the main-looper work that thread has posted, then sleeps so the thread can go on.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    private void report(int... value) throws Exception {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        int before = states.size();
        // The client posts the notification to the main looper, so idle() must run before the SDK
        // sees it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gatt.getService(SERVICE).getCharacteristic(NOTIFY), bytes);
        idle();
        // A notification of four bytes or fewer is expected to change nothing, so waiting on it
        // would only time out; after a longer one, a new state or success must show first.
        if (value.length > 4) {
            waitFor(() -> success || states.size() > before);
        }
    }

    /** The device connects, takes the 45-byte packet in 20-byte parts and reports steps 1 to 4. */
    private void connectAndReport(BluetoothDevice device) throws Exception {
        idle();
        gatt = lastGatt(device);
        // Reporting the connection lets the client discover services and the SDK start writing on
        // its pool thread.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        waitFor(() -> states.contains(ConfigCode.STATE_WRITE_DONE));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            written.write(part);
        }
        // The recorded parts, joined together, must equal the whole frame, and the third part is
        // the 5-byte remainder of the 45 bytes.
        assertArrayEquals(CommunicationDataUtils.getWifiDataByte(NAME, "pw"), written.toByteArray());
        assertEquals(5, parts.get(2).length);
        for (int step = 1; step <= 4; step++) {
            // Steps 1 to 4 each arrive as a five-byte notification that ends in the step number.
            report(0x24, 0x02, 0x02, 0x30, step);
        }
        assertTrue(success);
        // The list is taken from the first 104 so that any scan states ahead of it are left out,
        // and the same tail must follow both startBluConfig and connectBlue.
        assertEquals(asList(104, 105, 107, 107, 108, 109, 110, 111), states.subList(states.indexOf(104), states.size()));
    }

    @Test
    public void activityScansMatchesByNameConnectsAndSucceeds() throws Exception {
        BluetoothDevice other = device("AA:BB:CC:DD:EE:01", "PHONE");
        BluetoothDevice target = device(MAC, "DEV-7");
        init(ConfigUtil.init(activity)).startBluConfig();
        found(other, false);
        found(target, false);
        // PHONE fails the filter, so no gatt is opened for it, and the match on DEV-7 ends the LE
        // scan.
        assertEquals(asList(99, 100, 100, 101, 102, 104), states);
        assertTrue(scans().isEmpty());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        connectAndReport(target);
    }

    @Test
    public void fragmentStartsTheScan() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has its host activity before
        // startBluConfig runs.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "config").commitNow();
        init(ConfigUtil.init(fragment)).startBluConfig();
        assertEquals(asList(99), states);
    }

    @Test
    public void bluetoothOffIsTurnedOnAndScanStartsWhenOn() {
        shadowOf(adapter).setEnabled(false);
        // startBluConfig turns the adapter on but reports nothing yet; the scan starts only when
        // the STATE_ON broadcast reaches the client's state receiver.
        init(ConfigUtil.init(activity)).startBluConfig();
        assertTrue(adapter.isEnabled());
        assertTrue(states.isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(asList(99), states);
    }

    @Test
    public void missingLocationPermissionIsRequestedBeforeAnyScan() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without coarse location the SDK asks for it with request code 1 and stops, and after the
        // grant startBluConfig must be called again to reach the scan.
        ConfigUtil util = init(ConfigUtil.init(activity)).startBluConfig();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertTrue(states.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        util.startBluConfig();
        assertEquals(asList(99), states);
    }

    @Test
    public void noMatchRunsTheWholeSearchThenErrorsAt16Seconds() {
        init(ConfigUtil.init(activity)).startBluConfig();
        // On the fake clock, classic discovery is still on at 9.5 s and a non-matching classic
        // result changes nothing; by 14.5 s discovery has ended and exactly one LE scan is
        // registered.
        idleFor(9_500);
        assertTrue(adapter.isDiscovering());
        found(device("AA:BB:CC:DD:EE:01", "PHONE"), true);
        idleFor(5_000);
        assertFalse(adapter.isDiscovering());
        assertEquals(1, scans().size());
        // The device-not-found error must land at exactly 16 000 ms, with none at 15 999 and 103
        // one millisecond later.
        idleFor(1_499);
        assertEquals(asList(99, 100), states);
        assertTrue(errors.isEmpty());
        idleFor(1);
        assertEquals(asList(99, 100, 103), states);
        assertEquals(asList(ConfigCode.ERROR_DEVICE_NOT_FOUND), errors);
    }

    @Test
    public void connectBlueSendsThePacketAndIgnoresShortNotifications() throws Exception {
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on the pool thread do not fail the test by themselves, so they are gathered
        // here and checked, and the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            init(ConfigUtil.init(activity)).connectBlue(device(MAC, "DEV-7").getAddress());
            connectAndReport(adapter.getRemoteDevice(MAC));
            // A two-byte notification, and a step reported again after success, must both be
            // handled without throwing.
            report(0x24, 0x02);
            report(0x24, 0x02, 0x02, 0x30, 0x03);
            assertTrue(thrown.isEmpty());
            // Another 30 s of fake time must bring no overtime error, so a finished run leaves no
            // timer behind.
            idleFor(30_000);
            assertTrue(errors.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void failedConnectionGives106AndNoTimeoutLater() {
        BluetoothDevice target = device(MAC, "DEV-7");
        init(ConfigUtil.init(activity)).connectBlue(MAC);
        idle();
        // Four failures with status 133 use up the connect attempts, and 106 follows 104 with no
        // state in between.
        for (int attempt = 0; attempt < 4; attempt++) {
            shadowOf(target).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            idle();
        }
        assertEquals(asList(104, 106), states);
        idleFor(30_000);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void deviceThatNeverFinishesTimesOutAt30Seconds() throws Exception {
        BluetoothDevice target = device(MAC, "DEV-7");
        init(ConfigUtil.init(activity)).connectBlue(MAC);
        idle();
        shadowOf(lastGatt(target)).notifyConnection(MAC);
        waitFor(() -> states.contains(ConfigCode.STATE_WRITE_DONE));
        // idle() inside waitFor does not move the fake clock, so the overtime error comes at
        // exactly 30 000 ms, with none at 29 999.
        idleFor(29_999);
        assertTrue(errors.isEmpty());
        idleFor(1);
        assertEquals(asList(ConfigCode.ERROR_CONFIG_OVERTIME), errors);
    }

    @Test
    public void cancelStopsTheScanOrTheConnectionWithNoTimeout() {
        BluetoothDevice target = device(MAC, "DEV-7");
        ConfigUtil util = init(ConfigUtil.init(activity)).startBluConfig();
        // After a cancel during the scan, a later classic or LE result reaches no one, no gatt is
        // opened, and 102 follows 99.
        util.cancelConfig();
        idle();
        found(target, true);
        assertEquals(asList(99, 102), states);
        assertTrue(shadowOf(target).getBluetoothGatts().isEmpty());

        // On the second run the match opens a gatt, and cancel must then close it, leave no 30 s
        // timer and report no connect success.
        util.startBluConfig();
        found(target, false);
        util.cancelConfig();
        idle();
        assertTrue(shadowOf(lastGatt(target)).isClosed());
        idleFor(31_000);
        assertTrue(errors.isEmpty());
        assertFalse(states.contains(ConfigCode.STATE_CONNECT_SUCCESS));
    }

    @Test
    public void stepsAreLoggedThroughUIUtils() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The log text is expected on System.out, so it is captured in UTF-8 to compare the
        // non-ASCII line and restored in finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            init(ConfigUtil.init(activity)).startBluConfig();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("[Log->]开始扫描蓝牙设备"));
    }
}
