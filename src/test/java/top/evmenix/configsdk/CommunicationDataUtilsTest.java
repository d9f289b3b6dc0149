/*
 * Checks the byte frame built by getWifiDataByte and the cutting done by splitBytes against exact
 * expected bytes and part sizes.
 */
package top.evmenix.configsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CommunicationDataUtilsTest {
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void wifiPacketFramesDecodedNameAndPassword() {
        // Bytes five and six carry the name and password lengths, 2 and 1 here, followed by the
        // raw name, then the password, then the same three trailing bytes that close both frames.
        assertArrayEquals(bytes(0x24, 0x02, 0x07, 0x31, 0x02, 0x01, 'a', 'b', 'c', 0xFF, 0x69, 0x42),
                CommunicationDataUtils.getWifiDataByte("ab", "c"));
        // The %20 in the name comes out as a single space, so the name length is 3, and the empty
        // password gives length 0 with nothing between the name and the trailing bytes.
        assertArrayEquals(bytes(0x24, 0x02, 0x07, 0x31, 0x03, 0x00, 'a', ' ', 'b', 0xFF, 0x69, 0x42),
                CommunicationDataUtils.getWifiDataByte("a%20b", ""));
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> sizes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) i;
        }
        List<Integer> sizes = new ArrayList<>();
        int at = 0;
        // Each input byte equals its own index, so checking every byte against a running count
        // proves that the parts keep their order and that no byte is lost or repeated.
        for (byte[] part : (List<byte[]>) CommunicationDataUtils.splitBytes(bytes, 20)) {
            for (byte b : part) {
                assertEquals((byte) at++, b);
            }
            sizes.add(part.length);
        }
        return sizes;
    }

    @Test
    public void splitCutsFullPartsAndAShorterLast() {
        // 45 bytes give two full parts and a 5-byte last one, while 40 gives exactly two parts and
        // no empty part at the end.
        assertEquals(asList(20, 20, 5), sizes(45));
        assertEquals(asList(20, 20), sizes(40));
    }
}
