/*
 * Handler message codes for ConfigUtil's timeouts, separate from listener codes.
 */
package top.evmenix.configsdk;

public class MyConstant {
    public static final int CANT_FIND_DEVICE = 10;      //指定时间内找不到设备
    public static final int CONFIG_OVERTIME = 11;       //配网超时
}
