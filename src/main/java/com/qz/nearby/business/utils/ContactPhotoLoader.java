package com.qz.nearby.business.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;

import java.io.File;

/**
 * Loads users' avatars into ImageViews. The avatar key comes from the user cache; the picture is
 * taken from the user photo folder when a copy is there, and downloaded from the image storage
 * otherwise. Users without an avatar get the default picture. Loading can be paused (while a list
 * scrolls, or the screen is stopped) and resumed.
 */
public class ContactPhotoLoader {
    private static final String TAG = LogUtils.makeLogTag(ContactPhotoLoader.class);

    private final Context mContext;
    private final int mDefaultRes;
    private final RequestManager mRequests;

    public ContactPhotoLoader(Context context, int defaultRes) {
        mContext = context;
        mDefaultRes = defaultRes;
        mRequests = Glide.with(context);
    }

    public void loadPhoto(ImageView view, long userServerId) {
        User user = NearbyApplication.sUserCache.get(userServerId, false);
        String avatar = (user == null) ? null : user.avatar;
        LogUtils.LOGD(TAG, "loadPhoto() : " + userServerId + ", avatar=" + avatar);
        if (TextUtils.isEmpty(avatar)) {
            Glide.clear(view);
            view.setImageResource(mDefaultRes);
            return;
        }

        File local = new File(ImageUtils.userPhotoFolder(mContext), avatar);
        Object source = local.isFile() ? local : Utils.getDownloadOriginPath(avatar);
        // No cross-fade: round avatar views cannot draw a transition drawable.
        mRequests.load(source).placeholder(mDefaultRes).error(mDefaultRes).dontAnimate()
                .into(view);
    }

    public void resume() {
        mRequests.resumeRequests();
    }

    public void pause() {
        mRequests.pauseRequests();
    }

    /**
     * Pauses loading until the next resume; requests already made then go on.
     */
    public void stop() {
        pause();
    }
}
