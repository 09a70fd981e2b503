/*
 * A clickable text span that, when tapped, asks whatever activity handles ACTION_VIEW to open the
 * URL it was built with.
 */
package com.qz.nearby.business.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link over a label in a summary: a tap opens the full URL in the browser.
 */
public class URLSpan extends ClickableSpan {
    private static final String TAG = LogUtils.makeLogTag(URLSpan.class);

    private final String mUrl;

    public URLSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        String url = mUrl.contains("://") ? mUrl : "http://" + mUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the view's context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGE(TAG, "no activity for " + url);
        }
    }
}
