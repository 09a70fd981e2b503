// Stand-in for ShareSDK's WechatMoments platform (not served): only its NAME is used.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";
}
