// Stand-in for ShareSDK's SinaWeibo platform (not served): only its NAME is used.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";
}
