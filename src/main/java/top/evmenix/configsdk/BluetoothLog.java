package top.evmenix.configsdk;

/**
 * The SDK's step log, printed through UIUtils.print.
 */
public class BluetoothLog {
    public static void v(String msg) {
        UIUtils.print(msg);
    }
}
