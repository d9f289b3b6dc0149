/*
 * Exposes a single public static Android Context that any code may set.
 */
package top.evmenix.configsdk;

import android.content.Context;

public class ConfigApplication {
    public static Context context;
}
