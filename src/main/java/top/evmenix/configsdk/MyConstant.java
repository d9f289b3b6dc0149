package top.evmenix.configsdk;

public class MyConstant {
    /**
     * cancelConfig removes these by the literals 10 and 11, so keep the values matched.
     */
    public static final int CANT_FIND_DEVICE = 10;      //指定时间内找不到设备
    public static final int CONFIG_OVERTIME = 11;       //配网超时
}
