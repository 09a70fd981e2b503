/*
 * Shows one product's details: its description, its price, a main image loaded through Glide and
 * up to three user comments. onCreateView looks up the views and hides every comment slot.
 * setProduct then stores the product and fills the views, so it may only be called after the view
 * has been created.
 */
package com.qz.nearby.business.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.utils.LogUtils;

public class DetailProductFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(DetailProductFragment.class);

    private TextView mProductDescriptionView, mPriceView;
    private TextView[] mComments;
    private ImageView mProductImageView, mFavoriteView;
    private View mCommentPanel;
    private Product mProduct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_product, container, false);
        mProductImageView = (ImageView) v.findViewById(R.id.detail_product_image);
        mProductDescriptionView = (TextView) v.findViewById(R.id.detail_product_description);
        mPriceView = (TextView) v.findViewById(R.id.detail_product_price);
        mFavoriteView = (ImageView) v.findViewById(R.id.detail_product_favorite);
        mCommentPanel = v.findViewById(R.id.detail_product_comment);
        // There are three fixed slots, and updateUI never shows more comments than this.
        mComments = new TextView[3];
        mComments[0] = (TextView) v.findViewById(R.id.detail_product_comment_1);
        mComments[0].setVisibility(View.GONE);
        mComments[1] = (TextView) v.findViewById(R.id.detail_product_comment_2);
        mComments[1].setVisibility(View.GONE);
        mComments[2] = (TextView) v.findViewById(R.id.detail_product_comment_3);
        mComments[2].setVisibility(View.GONE);
        return v;
    }

    public void setProduct(Product p) {
        mProduct = p;
        updateUI();
    }

    private void updateUI() {
        mProductDescriptionView.setText(mProduct.description);
        // The price text is the localized price label, a colon, the raw price and the currency
        // unit string appended directly.
        mPriceView.setText(getString(R.string.price) + ": " + mProduct.price + getString(R.string.moneyunit));

        String imageUrl = mProduct.thumbnailUrl;

        // With no image names, the thumbnail URL itself is loaded.
        if (mProduct.imagesUrl.length > 0) {
            // Rebuild the full image URL from the thumbnail URL's root and the width part of its parent segment
            String imageName = mProduct.imagesUrl[0];
            // Example: for thumbnail a/b/100_200/t.jpg and image full.jpg, the two lastIndexOf
            // calls find the slashes around 100_200, rootUrl is a/b, parts is [100, 200], and the
            // result is a/b/200/full.jpg.
            int slashIndex = imageUrl.lastIndexOf("/");
            slashIndex = imageUrl.substring(0, slashIndex).lastIndexOf("/");

            String rootUrl = imageUrl.substring(0, slashIndex);
            // The parent segment must contain at least one underscore so that parts has a second
            // element.
            String[] parts = imageUrl.substring(slashIndex + 1, imageUrl.lastIndexOf("/")).split("_");
            imageUrl = rootUrl + "/" + parts[1] + "/" + imageName;
            LogUtils.LOGD(TAG, "image url: " + imageUrl);
        }
        Glide.with(getActivity()).load(imageUrl).fitCenter().into(mProductImageView);
        if (mProduct.userComments != null && mProduct.userComments.length > 0) {
            // The count is capped at three, so five comments show only the first three.
            int numbers = mProduct.userComments.length > 3 ? 3 : mProduct.userComments.length;
            mCommentPanel.setVisibility(View.VISIBLE);
            for (int i = 0; i < numbers; i++) {
                mComments[i].setVisibility(View.VISIBLE);
                mComments[i].setText(mProduct.userComments[i]);
            }
            // This hides slots left visible by an earlier product that had more comments.
            for (int i = numbers; i < mComments.length; i++) {
                mComments[i].setVisibility(View.GONE);
            }
        } else {
            mCommentPanel.setVisibility(View.GONE);
        }
    }
}
