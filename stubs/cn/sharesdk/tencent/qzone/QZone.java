// Stand-in for ShareSDK's QZone platform (not served): only its NAME is used.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";
}
