// Stand-in for ShareSDK (not served): no SDK session to open or close, so init/stop only mark it.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static boolean sStarted;

    public static void initSDK(Context context) {
        sStarted = true;
    }

    public static void stopSDK(Context context) {
        sStarted = false;
    }
}
