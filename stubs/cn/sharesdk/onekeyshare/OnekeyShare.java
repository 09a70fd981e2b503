// Stand-in for ShareSDK's one-key share (not served): show() hands the title, text and title URL
// to the platform's ACTION_SEND chooser. No SDK login or edit page exists here, so images
// (path or view), silent mode and the SSO switch are accepted and not used.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class OnekeyShare {
    private String mPlatform;
    private String mTitle;
    private String mTitleUrl;
    private String mText;

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
    }

    public void setViewToShare(View view) {
    }

    public void setSilent(boolean silent) {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        send.putExtra(Intent.EXTRA_TEXT, mTitleUrl == null ? mText : mText + "\n" + mTitleUrl);
        Intent chooser = Intent.createChooser(send, mPlatform != null ? mPlatform : mTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
