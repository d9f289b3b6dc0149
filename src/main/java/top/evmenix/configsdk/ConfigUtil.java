/*
 * Runs Bluetooth Wi-Fi provisioning of a device. init stores a static instance and
 * BluetoothClient, the builder-style setters set the credentials and a name filter, and
 * startBluConfig opens Bluetooth if needed, checks location permission and scans. The first device
 * whose name matches is connected, sent the packet from CommunicationDataUtils in 20-byte writes,
 * and subscribed for status notifications. Progress goes to OnStateChangeListener, and two delayed
 * handler messages raise the not-found and overall timeout errors unless they are removed first.
 */
package top.evmenix.configsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ConfigUtil {
    public String wifiName = "CMCC-EDU";
    public String wifiPwd = "test123123";
    /**
     * Substring that a scanned device's name must contain for that device to be chosen.
     */
    protected String macContainSting = "";

    public void setOnStateChangeListener(OnStateChangeListener l) {
        mListener = l;
    }

    private OnStateChangeListener mListener;

    /**
     * A search that is still running is stopped too, and so is a scan that waits for Bluetooth to
     * open.
     */
    public void cancelConfig() {
        if (mClient != null) {
            mClient.stopSearch();
            mClient.unregisterBluetoothStateListener(mBluetoothStateListener);
            // mac is set only once a device has matched, so before that there is no connection to
            // drop.
            if (mac != null) {
                mClient.disconnect(mac);
            }
        }
        // Removing both pending timeouts keeps onError from firing after a cancel.
        mHandler.removeMessages(MyConstant.CANT_FIND_DEVICE);
        mHandler.removeMessages(MyConstant.CONFIG_OVERTIME);
    }

    /**
     * These setters write to the instance created by the latest init and return it, not
     * necessarily this object.
     */
    public ConfigUtil macContainSting(String s) {
        configUtil.macContainSting = s;
        return configUtil;
    }

    public ConfigUtil wifiName(String wifiName) {
        configUtil.wifiName = wifiName;
        return configUtil;
    }

    public ConfigUtil wifiPwd(String wifiPwd) {
        configUtil.wifiPwd = wifiPwd;
        return configUtil;
    }

    /**
     * Below API 23 this always returns true. Without the grant it asks through the weakly held
     * activity with request code 1 and returns false, and nothing here starts the scan after the
     * user grants it, so startBluConfig must be called again.
     */
    public boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Activity activity = activityInstance.get();
                if (activity != null) {
                    activity.requestPermissions(new String[]
                            {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    private static ConfigUtil configUtil;

    static Context mContext;
    private static WeakReference<Activity> activityInstance;

    /**
     * Each init replaces the static instance and BluetoothClient. The fragment must be attached,
     * or its context and activity are null. Only the application context and a weak reference to
     * the activity are kept, so a destroyed activity is not leaked.
     */
    public static ConfigUtil init(Fragment fragment) {
        configUtil = new ConfigUtil();
        mContext = fragment.getContext().getApplicationContext();
        activityInstance = new WeakReference<>(fragment.getActivity());
        mClient = new BluetoothClient(fragment.getActivity());
        return configUtil;
    }

    /**
     * Works like the fragment form, but takes the activity directly.
     */
    public static ConfigUtil init(Activity activity) {
        configUtil = new ConfigUtil();
        mContext = activity.getApplicationContext();
        mClient = new BluetoothClient(activity);
        activityInstance = new WeakReference<>(activity);
        return configUtil;
    }

    /**
     * Static and shared by every instance, so init must run before startBluConfig or cancelConfig
     * uses it.
     */
    static BluetoothClient mClient = null;

    /**
     * If Bluetooth is off, the scan starts from mBluetoothStateListener once the adapter reports
     * it is open; the listener then unregisters, so later toggles start no scan.
     */
    public ConfigUtil startBluConfig() {
        if (mClient.isBluetoothOpened()) {
            if (checkLocationPermission()) {
                startScan();
            }
        } else {
            mClient.openBluetooth();
            mClient.registerBluetoothStateListener(mBluetoothStateListener);
        }
        return configUtil;
    }

    /**
     * Built with no looper argument, so it runs on the looper of the thread that constructs the
     * ConfigUtil. The timeouts here only report errors and do not stop the scan or the connection.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MyConstant.CANT_FIND_DEVICE:
                    if (mListener != null) {
                        mListener.onError(ConfigCode.ERROR_DEVICE_NOT_FOUND);
                    }
                    break;
                case MyConstant.CONFIG_OVERTIME:
                    if (mListener != null) {
                        mListener.onError(ConfigCode.ERROR_CONFIG_OVERTIME);
                    }
            }
        }
    };

    private void startScan() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 3) // 先扫BLE设备3次，每次3s
                .searchBluetoothClassicDevice(5000) // 再扫经典蓝牙5s
                .searchBluetoothLeDevice(2000) // 再扫BLE设备2s
                .build();

        // 16 s equals the length of the whole search above: 3 × 3 s + 5 s + 2 s.
        mHandler.sendEmptyMessageDelayed(MyConstant.CANT_FIND_DEVICE, 16 * 1000);

        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                BluetoothLog.v("开始扫描蓝牙设备");
                if (mListener != null) {
                    mListener.onConfig(ConfigCode.STATE_START);
                }
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                //每扫描到一个设备都将调用此回调方法
                String name = device.getName();
                // The "NULL" check only gates the STATE_SCANNING report. Matching below is tried
                // for every device.
                if (!name.equals("NULL")) {
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_SCANNING);
                    }
                    BluetoothLog.v("扫描到设备：" + device.getName());
                }
                // Only the first match counts: the not-found timeout is dropped and the search is
                // stopped before the connection starts.
                if (name.contains(macContainSting)) {
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_MATCH_SUCCESS);
                    }
                    BluetoothLog.v("蓝牙名称匹配成功：[" + name + "]");
                    //取消找不到设备的超时
                    mHandler.removeMessages(MyConstant.CANT_FIND_DEVICE);

                    //取消蓝牙搜索
                    mClient.stopSearch();

                    //保存设备MAC
                    mac = device.getAddress();

                    //进行连接操作
                    connectBlue(mac);
                }
            }

            @Override
            public void onSearchStopped() {
                if (mListener != null) {
                    mListener.onConfig(ConfigCode.STATE_STOP_SCAN);
                }
                BluetoothLog.v("停止扫描");
            }

            @Override
            public void onSearchCanceled() {
                if (mListener != null) {
                    mListener.onConfig(ConfigCode.STATE_CANCEL_SCAN);
                }
                BluetoothLog.v("取消扫描");
            }
        });
    }

    /**
     * Address of the matched device, kept so cancelConfig can disconnect it.
     */
    private String mac;

    public void connectBlue(String MAC) {
        if (mListener != null) {
            mListener.onConfig(ConfigCode.STATE_CONNECTING);
        }
        BluetoothLog.v("与设备配对");
        // Removed when status 0x04 arrives or the connection fails.
        mHandler.sendEmptyMessageDelayed(MyConstant.CONFIG_OVERTIME, 30 * 1000);
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(30000)   // 连接超时30s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(20000)  // 发现服务超时20s
                .build();
        mClient.connect(MAC, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // Code 0 means connected. The write loop and the notify subscription are both
                // started at once; writeData returns as soon as it has handed its loop to the
                // pool.
                if (code == 0) {
                    BluetoothLog.v("配对成功");
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_CONNECT_SUCCESS);
                    }
                    //写入数据
                    writeData(wifiName, wifiPwd, MAC);
                    //打开Notify接收信息
                    openNotify(MAC);


                } else {
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_CONNECT_FAILED);
                    }
                    BluetoothLog.v("配对失败");
                    // After a failed connection the overall timeout is dropped, so the listener
                    // gets only STATE_CONNECT_FAILED and no onError.
                    mHandler.removeMessages(MyConstant.CONFIG_OVERTIME);
                }
            }
        });
    }

    private void openNotify(String MAC) {
        BluetoothLog.v("打开Notify接收蓝牙消息");
        // Same service that writeData uses: characteristic ...0003 delivers notifications, and
        // writes go to ...0002.
        UUID openServiceUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        UUID openCharacterUUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        mClient.notify(MAC, openServiceUUID, openCharacterUUID, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // Each notification is logged in hex, then handed to ThreadPoolFactory's executor
                // as a parseBleData task.
                BluetoothLog.v("Notify...Received：" + MyUtil.ByteArrayToHex(value));
                //解析传回数据
                ThreadPoolFactory.getNormalThread().executeTask(new parseBleData(value));
            }

            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    BluetoothLog.v("Notify...onResponse");
                }
            }
        });
    }

    /**
     * 解析数据
     */
    private class parseBleData implements Runnable {

        private byte[] bytes;

        public parseBleData(byte[] value) {
            this.bytes = value;
        }

        @Override
        public void run() {
            if (bytes == null || bytes.length < 5) {
                return;
            }
            // 0x30 marks a status report, byte 4 is step 1 to 4, and other values are ignored, as
            // are notifications shorter than 5 bytes.
            if (bytes[3] == 0x30) {
                // Each run of this task checks one notification on its own, with no stored state,
                // so steps may be reported more than once or out of order if the device sends them
                // that way.
                if (bytes[4] == 0x01) {
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_CONNECTING_WIFI);
                    }
                    BluetoothLog.v("设备连接WiFi中…");
                } else if (bytes[4] == 0x02) {
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_CONNECTING_SERVER_FORWARD);
                    }
                    BluetoothLog.v("连接前置服务器…");
                } else if (bytes[4] == 0x03) {
                    if (mListener != null) {
                        mListener.onConfig(ConfigCode.STATE_CONNECTING_SERVER_POST);
                    }
                    BluetoothLog.v("连接后置服务器…");
                } else if (bytes[4] == 0x04) {
                    // Only step 4 clears the overall timeout, which ends the run successfully.
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                    BluetoothLog.v("配置成功！");
                    //取消配网超时
                    mHandler.removeMessages(MyConstant.CONFIG_OVERTIME);
                }
            }
        }
    }

    private void writeData(String wifiName, String wifiPwd, String MAC) {
        UUID writeCharacterUUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        UUID writeServiceUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        // The packet is kept in the shared sendData field and cut down as it is written, so a
        // second call replaces whatever the first had left.
        sendData = CommunicationDataUtils.getWifiDataByte(wifiName, wifiPwd);
        ThreadPoolFactory.getNormalThread().executeTask(new Runnable() {
            @Override
            public void run() {
                // 每包最多20字节，分包写入
                while (sendData.length > 20) {
                    // Each pass writes the first 20 bytes and keeps the rest. For name 10 and
                    // password 9 bytes the packet is 28 bytes, sent as 20 and then 8.
                    byte[] bytes = MyUtil.subBytes(sendData, 0, 20);
                    mClient.write(MAC, writeServiceUUID, writeCharacterUUID, bytes, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            if (code == 0) {
                                if (mListener != null) {
                                    mListener.onConfig(ConfigCode.STATE_WRITING_DATA);
                                }
                                BluetoothLog.v("正在写入...");
                            }
                        }
                    });
                    // The loop ends once 20 or fewer bytes are left, so a packet of exactly 20
                    // bytes goes out in one final write.
                    sendData = MyUtil.subBytes(sendData, 20, sendData.length - 20);
                    try {
                        // Waits 50 ms between chunks, so writes are not issued back to back.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only this last chunk reports STATE_WRITE_DONE; each earlier chunk that succeeds
                // reports STATE_WRITING_DATA.
                mClient.write(MAC, writeServiceUUID, writeCharacterUUID, sendData, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code == 0) {
                            if (mListener != null) {
                                mListener.onConfig(ConfigCode.STATE_WRITE_DONE);
                            }
                            BluetoothLog.v("写入完毕");
                        }
                    }
                });
            }
        });


    }

    private byte[] sendData;

    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            // 蓝牙打开或关闭了
            if (openOrClosed) {
                // 已打开
                mClient.unregisterBluetoothStateListener(this);
                // After Bluetooth turns on, the scan still waits for the location permission
                // check, just like the direct path in startBluConfig.
                if (checkLocationPermission()) {
                    startScan();
                }
            }
        }
    };

    private final BluetoothBondListener mBluetoothBondListener = new BluetoothBondListener() {
        @Override
        public void onBondStateChanged(String mac, int bondState) {
        }
    };
}
