/*
 * Holds the integer codes that ConfigUtil reports to OnStateChangeListener. The STATE_ values (99
 * to 111) go to onConfig as a run moves from scanning, through the Bluetooth connection and the
 * data write, to the device's own Wi-Fi and server steps. The ERROR_ values go to onError,
 * translated from MyConstant's handler messages, so CANT_FIND_DEVICE 10 reaches the listener as
 * 11.
 */
package top.evmenix.configsdk;

public class ConfigCode {
    public static final int STATE_START = 99;                           //开始配网
    public static final int STATE_SCANNING = 100;                       //扫描中
    public static final int STATE_MATCH_SUCCESS = 101;                  //指定名称已匹配成功
    public static final int STATE_CANCEL_SCAN = 102;                    //取消扫描
    public static final int STATE_STOP_SCAN = 103;                      //停止扫描

    public static final int STATE_CONNECTING = 104;                      //连接蓝牙
    public static final int STATE_CONNECT_SUCCESS = 105;                 //连接成功
    public static final int STATE_CONNECT_FAILED = 106;                  //连接失败
    public static final int STATE_WRITING_DATA = 107;                    //正在写入WIFI数据
    public static final int STATE_WRITE_DONE = 108;                      //写入完毕

    /**
     * These three codes come from device notifications whose byte 3 is 0x30 and whose byte 4 is 1,
     * 2 or 3. Step 4 calls onSuccess instead of sending a code.
     */
    public static final int STATE_CONNECTING_WIFI = 109;                 //开始连接WiFi
    public static final int STATE_CONNECTING_SERVER_FORWARD = 110;       //连接前置服务器
    public static final int STATE_CONNECTING_SERVER_POST = 111;          //连接后置服务器



    public static final int ERROR_DEVICE_NOT_FOUND = 11;                 //找不到指定设备
    public static final int ERROR_CONFIG_OVERTIME = 12;                  //配网超时
}
