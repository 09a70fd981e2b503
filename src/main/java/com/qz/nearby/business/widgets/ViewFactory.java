/*
 * Builds an emoticon panel. create makes a new factory holding the context, inflater and click
 * listener, and createPreferredView inflates a ViewPager with two grid pages, one for each
 * emoticon map in EmoticonUtils. Each page is wrapped with the indicator drawable, and a
 * LinePageIndicator is linked to the pager. A grid click maps its position to a map key through
 * the adapter and passes that key to the listener. EmoticonsAdapter is an inner class and uses the
 * factory's context to load drawables.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.MyViewPagerAdapter;
import com.qz.nearby.business.utils.EmoticonUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.ViewWrapper;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用来生成固定模式的View
 *
 */
public class ViewFactory {
    private static final String TAG = LogUtils.makeLogTag(ViewFactory.class);

    /**
     * The only type value create accepts.
     */
    public static final int CATEGORY_PREFERRED = 0;

    private LayoutInflater mInflater;
    /**
     * May be null, in which case emoticon clicks are ignored.
     */
    private EmoticonsPanel.EmoticonClickListener mListener;
    private Context mContext;

    private ViewFactory(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setListener(EmoticonsPanel.EmoticonClickListener listener) {
        mListener = listener;
    }

    /**
     * 外部接口，按类型创建一个View
     * @param type {@link #CATEGORY_PREFERRED}
     */
    public static View create(Context context, int type, EmoticonsPanel.EmoticonClickListener listener) {
        // A new factory per call, so no state is shared between panels.
        ViewFactory factory = new ViewFactory(context);
        factory.setListener(listener);
        switch (type) {
            case CATEGORY_PREFERRED:
                return factory.createPreferredView();
            default:
                // Any type other than CATEGORY_PREFERRED throws here.
                throw new IllegalArgumentException("Unknown type:" + type);
        }
    }

    /**
     * ViewPager的数据源使用wrapper类型{@link ViewWrapper}，而不直接使用{@link View}类型。
     * {@link #createSubPanel(LayoutInflater, HashMap)}
     */
    private View createPreferredView() {
        // Inflated without a parent; the caller attaches the returned view.
        View view = mInflater.inflate(R.layout.emoticons_panel, null);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.emoticon_pager);

        MyViewPagerAdapter<ViewWrapper<View>> pagerAdapter
            = new MyViewPagerAdapter<ViewWrapper<View>>();
        List<ViewWrapper<View>> list = new ArrayList<ViewWrapper<View>>();
        list.add(new ViewWrapper<View>(R.drawable.viewpager_indicator_background,
                 createSubPanel(mInflater, EmoticonUtils.sEmoticions1)));
        list.add(new ViewWrapper<View>(R.drawable.viewpager_indicator_background,
                 createSubPanel(mInflater, EmoticonUtils.sEmoticions2)));

        // The list order sets the page order: the first map's grid is page 0.
        pagerAdapter.setData(list);
        viewPager.setAdapter(pagerAdapter);

        LinePageIndicator indicator = (LinePageIndicator) view.findViewById(R.id.emoticon_indicator);
        // Bound after setAdapter, so the indicator attaches to a pager that already has its pages.
        indicator.setViewPager(viewPager);

        return view;
    }

    /**
     * Clicks and icons both turn a position into a key by walking the same HashMap's key set. The
     * map is not changed here, so both walks give the same order and the reported key matches the
     * icon shown.
     */
    private View createSubPanel(LayoutInflater inflater, HashMap<String, Integer> emoticons) {
        GridView gridView = (GridView) inflater.inflate(R.layout.emoticons_view, null);
        final EmoticonsAdapter emotionAdapter = new EmoticonsAdapter(emoticons);
        gridView.setAdapter(emotionAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Resolved at click time from the position; the key returned is what the listener
                // receives.
                String value = emotionAdapter.getKey(position);

                if (mListener != null) {
                    mListener.onEmoticonClick(value);
                }
            }

        });

        return gridView;
    }

    /**
     * Emoticons Adapter
     */
    public class EmoticonsAdapter extends BaseAdapter {
        private HashMap<String, Integer> mEmoticions;

        public EmoticonsAdapter(HashMap<String, Integer> emoticions) {
            mEmoticions = emoticions;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = null;

            if (convertView == null) {
                iv = new ImageView(mContext);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                         AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                iv = (ImageView) convertView;
            }

            // The map value is a drawable resource id, found by the same key-set walk as getKey.
            Integer rId = (Integer) getItem(position);
            iv.setImageDrawable(mContext.getResources().getDrawable(rId.intValue()));

            return iv;
        }


        @Override
        public final int getCount() {
            return mEmoticions.size();
        }

        /**
         * Counts through the key set until reaching position, so each lookup is linear. Example:
         * position 2 returns the third key in iteration order. A position at or past the map size
         * returns null.
         */
        public String getKey(int position) {
            LogUtils.LOGD(TAG, "getKey() : position=" + position);
            String key = null;
            int p = 0;
            for (String k : mEmoticions.keySet()) {
                if (p == position) {
                    LogUtils.LOGV(TAG, "getItem() : find key=" + k + ", position=" + position);
                    key = k;
                    break;
                }

                p++;
            }

            return key;
        }

        @Override
        public final Object getItem(int position) {
            // Uses the same walk as getKey, so the icon at a position and the key reported for it
            // agree.
            String key = null;
            int p = 0;
            for (String k : mEmoticions.keySet()) {
                if (p == position) {
                    LogUtils.LOGV(TAG, "getItem() : find key=" + k + ", position=" + position);
                    key = k;
                    break;
                }
                p++;
            }
            return mEmoticions.get(key);
        }

        @Override
        public final long getItemId(int position) {
            // The position serves as the id.
            return position;
        }
    }
}
