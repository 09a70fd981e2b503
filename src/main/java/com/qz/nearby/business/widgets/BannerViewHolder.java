/*
 * Supplies each page view of a ConvenientBanner carousel. createView builds one center-cropped
 * ImageView per holder, and UpdateUI fills that same view from a Banner and wires a tap to open
 * its link, so createView has to run before UpdateUI.
 */
package com.qz.nearby.business.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.CBPageAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qz.nearby.business.data.Banner;
import com.qz.nearby.business.utils.LogUtils;

/**
 * One page of the home banner: the local picture when the banner has one, otherwise its image
 * URL through Universal Image Loader. A tap opens the banner's URL.
 */
public class BannerViewHolder implements CBPageAdapter.Holder<Banner> {
    private static final String TAG = LogUtils.makeLogTag(BannerViewHolder.class);

    private ImageView mImageView;

    @Override
    public View createView(Context context) {
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return mImageView;
    }

    @Override
    public void UpdateUI(final Context context, int position, final Banner data) {
        // -1 marks a banner with no bundled drawable; any other value is used as a drawable
        // resource id, and the remote image is skipped.
        if (data.localImage != -1) {
            mImageView.setImageResource(data.localImage);
        } else {
            ImageLoader.getInstance().displayImage(data.imageUrl, mImageView);
        }
        mImageView.setContentDescription(data.description);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banner without a link is display-only, so the tap does nothing.
                if (TextUtils.isEmpty(data.url)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
                // NEW_TASK lets the start succeed even when the context given to UpdateUI is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.LOGE(TAG, "no activity for " + data.url);
                }
            }
        });
    }
}
