/*
 * Sets up process-wide services once when the app process starts, and publishes the API client and
 * three caches through public static fields that are null until onCreate runs. onCreate works in a
 * fixed order: push SDK, preferences, exception reporting and the storage client come first. The
 * API client with any saved token follows, then the caches and remaining managers, and finally
 * initEnv.
 */
package com.qz.nearby.business;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.qz.nearby.api.NearbyClient;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.errorreporter.ExceptionReporter;
import com.qz.nearby.business.thirdparty.qiniu.Qiniu;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.QzNotificationManager;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.TagCache;
import com.qz.nearby.business.utils.UserCache;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.utils.VersionManager;

import java.io.File;
import java.util.Calendar;

public class NearbyApplication extends Application {

    public static DataCache sDataCache;
    public static UserCache sUserCache;
    public static TagCache sTagCache;
    public static NearbyClient sClient;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        JPushInterface.setDebugMode(false);
        
        JPushInterface.init(this);

        PreUtils.updateManual(this);
        ExceptionReporter.register(this);

        Qiniu.init(this);
        
        sClient = new NearbyClient("api_key", "api_secret");
        // Only the encoded authority of the configured API URL, meaning host and any port without
        // scheme or path, is given to the client.
        sClient.setHost(Uri.parse(getString(R.string.api_host)).getEncodedAuthority());
        String token = PreUtils.getAccessToken(this);
        if (!TextUtils.isEmpty(token)) {
            sClient.setToken(token, "");
        }
        sUserCache = new UserCache(this);
        sDataCache = new DataCache(this);
        sTagCache = new TagCache(this);

        VersionManager.init(this);
        SelectedGoods.init(this);
        QzNotificationManager.init(this);
        
        SuperMarketManager.init(this);
        SuperMarketManager.instance().syncSupermarkets();
        
        initEnv();
    }

    // 初始化一些configure和environment统一放在这里
    // 1. 照片保存的目录初始化
    // 2. 设置每日定时提醒
    // 3. 未登录时清除推送的别名和标签
    private void initEnv() {

        final String dir = ImageUtils.userPhotoFolder(this);
        // mkdir returns false both when the folder already exists and when creation fails, so a
        // false result is only logged and startup continues.
        boolean ret = new File(dir).mkdir();
        if (!ret) {
            LogUtils.LOGW("nearby", "initEnv() : create user photo failed, maybe it existed.");
        }
        
        setAlarm(this);

        if (!Utils.isLogin(this)) {
            JPushInterface.setAliasAndTags(this, "", null, null);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // 内存不足时，释放用户缓存
        sUserCache.onTrimMemory(level);
    }

    private void setAlarm(Context c) {
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, NearbyReceiver.class);
        i.setAction("alert");
        // Request code 0 and flags 0 yield the same PendingIntent on every start, so the alarm set
        // below replaces the earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, 0);

        // 每天凌晨3点触发
        Calendar calendar = Calendar.getInstance();
        // Picks the next 03:00. At 14:30 the date moves to tomorrow, giving tomorrow 03:00:00.000;
        // at 01:10 it stays today. At exactly 03:00 it also rolls over.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 3) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi);
    }
}
