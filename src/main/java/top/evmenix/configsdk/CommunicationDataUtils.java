/*
 * Builds the byte packet that carries a Wi-Fi name and password to a device over Bluetooth, and
 * cuts a byte array into chunks of a fixed size.
 */
package top.evmenix.configsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommunicationDataUtils {
    /**
     * 构建Wifi配网 蓝牙数据包 / pwd 允许传空
     * @param wifiname ssid
     * @param wifipwd pwd
     * @return 数据包
     */
    public static byte[] getWifiDataByte(String wifiname,String wifipwd){
        //转译
        try {
            // URLDecoder turns percent escapes back into characters and turns '+' into a space, so
            // a name that really holds a '+' arrives with a space instead.
            wifiname =  URLDecoder.decode(wifiname,"utf-8");
            wifipwd = URLDecoder.decode(wifipwd,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The lengths below are byte counts in the platform default charset, not character counts.
        byte[] name = wifiname.getBytes();
        byte[] pwd = wifipwd.getBytes();

        // For name "ab" and password "xyz", arr is 11 bytes: 0x31, 2, 3, the 5 text bytes, 0xFF,
        // 0x69, 0x42. The header 0x24, 0x02, 9 is then put in front, so the result is 14 bytes.
        byte[] arr = new byte[name.length + pwd.length + 6];

        //构建
        arr[0] = (byte) 0x31;       //参数编号 0x31表示是WIFI名密码
        arr[1] = (byte) name.length;
        arr[2] = (byte) pwd.length;
        System.arraycopy(name,0,arr,3,name.length);
        System.arraycopy(pwd,0,arr,3+name.length,pwd.length);
        arr[name.length+pwd.length+3] = (byte) 0xFF; //分割

        //合并长度
        byte[] data = new byte[arr.length + 3];
        //加上首部
        data[0] = (byte) 0x24;
        data[1] = (byte) 0x02;
        data[2] = (byte) (arr.length -2);           //去掉首尾标志

        //构建
        arr[name.length+pwd.length+4] = (byte) 0X69;
        arr[name.length+pwd.length+5] = (byte) 0X42;
        System.arraycopy(arr,0,data,3,arr.length);

        return data;
    }

    /**
     *
     * @param bytes 数组
     * @param split 拆分数值
     * @return 集合
     */
    public static List splitBytes(byte[] bytes,int split){
        // 定义每部分字节数组的大小
        int listsize = 0;
        // This rounds the chunk count up. For 45 bytes with split 20 there are 3 chunks of 20, 20
        // and 5 bytes. An empty array gives an empty list, and a split of zero throws
        // ArithmeticException.
        if (bytes.length % split == 0) { // 如果数组的长度刚好可以被split整除
            listsize = bytes.length / split;
        } else { // 不能被split整除时
            listsize = bytes.length / split + 1;
        }

        // 遍历byte[]， 将每部分内容添加到要返回的List中
        List<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i < listsize; i++) {
            byte[] splitbyte = new byte[split];
            // The strict "<" sends a chunk that ends exactly at the array end into the else
            // branch, where it is still copied at full length.
            if (i * split + split < bytes.length) { // 未到数组末尾时
                splitbyte = Arrays.copyOfRange(bytes, i * split, i * split + split);
            } else { // 到达数组末尾时
                splitbyte = Arrays.copyOfRange(bytes, i * split, bytes.length);
            }
            // 将内容添加到要返回的List<byte[]>中
            list.add(splitbyte);
        }
        return list;
    }



}
