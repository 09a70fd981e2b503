/*
 * Presents one user's contact details as a single list row, looking the user up in the
 * application-wide user cache by server id each time the row is bound or clicked. Binding fills
 * labelled key/value rows for phone numbers, messaging ids, email and URL, and makes the adapter
 * the click handler of each row except weibo. onClick turns the clicked field into an intent to
 * dial, compose mail, open a chat app or browse, and navigateTo starts it or shows a toast when
 * that fails.
 */
package com.qz.nearby.business.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

public class ProfileInfoAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ProfileInfoAdapter.class);
    public static final String SCHEME_IMTO = "imto";
    public static final String SCHEME_MAILTO = "mailto";
    public static final String SCHEME_SMSTO = "smsto";
    public static final String SCHEME_TEL = "tel";

    /**
     * Server id of the user shown, which is also what getItem returns for the single row.
     */
    private long mUserServerId;
    private Context mContext;


    public ProfileInfoAdapter(Context c, long userServerId) {
        mUserServerId = userServerId;
        mContext = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = newView();
        bindView(convertView);
        return convertView;
    }

    @Override
    public final int getCount() {
        // There is always exactly one row, whatever the user data holds.
        return 1;
    }

    @Override
    public final Object getItem(int position) {
        // Position is ignored, and the only row maps to the user's server id.
        return mUserServerId;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }


    private View newView() {
        LogUtils.LOGI(TAG, "newView()");
        // The row is inflated without a parent, and no holder is kept, so bindView looks up the
        // children by id on every bind.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_profile_info, null);
        return view;
    }

    private void bindView(View v) {
        LogUtils.LOGI(TAG, "bindView()");
        // The user is fetched again on every bind, so the row shows whatever the cache holds at
        // that moment.
        User user = NearbyApplication.sUserCache.get(mUserServerId, false);
        ViewGroup container = (ViewGroup) v.findViewById(R.id.profile_info_container);

        View child = container.findViewById(R.id.mobilephone);
        // Each field follows the same steps: find its row by id, write the localized label and the
        // raw value, then send clicks to onClick, which dispatches on that row's id.
        bindItemView(child, mContext.getString(R.string.mobilephone),
                user.profile.mobilephone);
        child.setOnClickListener(this);

        child = container.findViewById(R.id.telephone);
        bindItemView(child, mContext.getString(R.string.telephone),
                user.profile.telephone);
        child.setOnClickListener(this);

        child = container.findViewById(R.id.weixin);
        bindItemView(child, mContext.getString(R.string.weixin), user.profile.weixin);
        child.setOnClickListener(this);

        child = container.findViewById(R.id.qq);
        bindItemView(child, mContext.getString(R.string.qq), user.profile.qq);
        child.setOnClickListener(this);

        child = container.findViewById(R.id.weibo);
        bindItemView(child, mContext.getString(R.string.weibo), user.profile.weibo);

        child = container.findViewById(R.id.email);
        bindItemView(child, mContext.getString(R.string.email), user.profile.email);
        child.setOnClickListener(this);

        child = container.findViewById(R.id.url);
        bindItemView(child, mContext.getString(R.string.url), user.profile.url);
        child.setOnClickListener(this);
    }

    /**
     * Each contact row must contain TextViews with the ids key and value.
     */
    private void bindItemView(View item, String key, String value) {
        TextView textView = (TextView) item.findViewById(R.id.key);
        textView.setText(key);

        TextView valueView = (TextView) item.findViewById(R.id.value);
        valueView.setText(value);
    }

    @Override
    public void onClick(View v) {
        // The cache is checked again at click time, and a missing user or profile makes the click
        // do nothing.
        User user = NearbyApplication.sUserCache.get(mUserServerId, false);
        if (user == null || user.profile == null) return;
        // The intent stays null when the clicked field is empty or the id is not handled, and
        // navigateTo then ignores it.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.mobilephone:
                // Both phone fields open the dialer prefilled through a tel URI, without placing
                // the call.
                if (!TextUtils.isEmpty(user.profile.mobilephone))
                    intent = new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts(SCHEME_TEL, user.profile.mobilephone, null));
                break;
            case R.id.telephone:
                if (!TextUtils.isEmpty(user.profile.telephone))
                    intent = new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts(SCHEME_TEL, user.profile.telephone, null));
                break;
            case R.id.weixin:
                if (!TextUtils.isEmpty(user.profile.weixin)) {
                    // This opens the named app's launcher screen directly, and the stored weixin
                    // value is only checked for emptiness, not passed along.
                    intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName componentName = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.LauncherUI");
                    intent.setComponent(componentName);
                }
                break;
            case R.id.qq:
                if (!TextUtils.isEmpty(user.profile.qq)) {
                    // The QQ number is put into the uin parameter of the chat URI.
                    String uriStr = String.format("mqqwpa://im/chat?chat_type=wpa&uin=%s&version=1",
                            user.profile.qq);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                }
                break;
            case R.id.email:
                // SENDTO with a mailto URI opens a mail composer addressed to the stored email.
                if (!TextUtils.isEmpty(user.profile.email))
                    intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts(SCHEME_MAILTO, user.profile.email, null));
                break;
            case R.id.url:
                if (!TextUtils.isEmpty(user.profile.url)) {
                    String url = user.profile.url;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                break;
            default:
                break;
        }
        navigateTo(intent);
    }

    private void navigateTo(Intent intent) {
        if (intent == null) return;
        // NEW_TASK is needed because mContext may not be an activity, and starting an activity
        // from a non-activity context without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.app_not_available), Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
