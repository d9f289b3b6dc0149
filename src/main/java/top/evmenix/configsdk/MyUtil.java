package top.evmenix.configsdk;

public class MyUtil {
    /**
     * @return the bytes as hex text, two upper-case digits a byte
     */
    public static String ByteArrayToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * @return count bytes of src from begin
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] part = new byte[count];
        System.arraycopy(src, begin, part, 0, count);
        return part;
    }
}
