/*
 * Prints a message to standard output with a fixed log prefix.
 */
package top.evmenix.configsdk;

public class UIUtils {
    public static void print(String str) {
        System.out.println("[Log->]" + str);
    }
}
