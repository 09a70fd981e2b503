/*
 * A FlowLayout filled with single-line TextView chips: setTags replaces the chips from model tags,
 * reusing the existing views when the count matches, while addTag and removeTag keep a separate
 * list of names added one by one. Each chip stores a string as its view tag, either the tag path
 * or the added name. A click hands that string to the registered listener or, with none set, opens
 * PubsubActivity and records the tag through DbUtils. setTags also sets mPubsubMode, which decides
 * whether that launch uses the single-top flag.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.PubsubActivity;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * FlowLayout显示Tags
 */
public class TagLayout extends LinearLayout {
    private static final String TAG = LogUtils.makeLogTag(TagLayout.class);

    private FlowLayout mLayout;
    /**
     * The tags last applied by setTags; only the reuse loops read it, to relabel existing chips by
     * index.
     */
    private Tag[] mTags;
    /**
     * Starts at 2; while it is 2, launches from a chip click carry FLAG_ACTIVITY_SINGLE_TOP.
     */
    private int mPubsubMode;
    /**
     * Names added through addTag, in insertion order and without duplicates; setTags empties it.
     */
    private List<String> mDynamicTags;

    /**
     * When non-null, chip clicks go here instead of starting PubsubActivity.
     */
    private OnTagClickListener mListenter;

    public static interface OnTagClickListener {
        /**
         * Receives the clicked chip's view tag: the path for chips built by setTags, the name for
         * chips built by addTag.
         */
        public void onTagClick(String tag);
    }

    public TagLayout(Context context) {
        this(context, null);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root makes R.id.flowlayout findable on the next line.
        inflater.inflate(R.layout.tag_layout, this);

        mLayout = (FlowLayout) findViewById(R.id.flowlayout);

        mPubsubMode = 2;

        mDynamicTags = new ArrayList<String>();
    }

    public void setOnTagClickListener(OnTagClickListener l) {
        mListenter = l;
    }

    public List<String> getAddTags() {
        return mDynamicTags;
    }

    public int getAddTagCount() {
        return mDynamicTags.size();
    }

    /**
     * contains() drops duplicate names; a new chip is appended last, with the name as both text
     * and view tag so removeTag can match it.
     */
    public void addTag(String tagName) {
        if (!mDynamicTags.contains(tagName)) {
            mDynamicTags.add(tagName);

            TextView tv = makeView();
            tv.setText(tagName);
            tv.setTag(tagName);
            mLayout.addView(tv);
        }
    }

    /**
     * Removes the first chip whose view tag equals the name, then drops the name from the list.
     * The loop casts every child to TextView with a String tag, which holds for chips made by
     * makeView. Names not in the list are only logged.
     */
    public void removeTag(String tagName) {
        if (mDynamicTags.contains(tagName)) {
            for (int i = 0; i < mLayout.getChildCount(); i++) {
                TextView t = (TextView) mLayout.getChildAt(i);
                String tagPath =  (String) t.getTag();
                if (tagPath.equals(tagName)) {
                    mLayout.removeViewAt(i);
                    mDynamicTags.remove(tagName);
                    break;
                }
            }
        } else {
            LogUtils.LOGW(TAG, tagName + " not found");
        }
    }

    /**
     * A null or empty list is logged and leaves the current chips. Example: 3 chips shown and 3
     * tags passed means the chips are relabeled in place; 4 tags means all 3 are removed and 4 are
     * built.
     */
    public void setTags(List<Tag> tags, int pubsubMode) {
        if (tags != null && tags.size() > 0) {
            mTags = new Tag[tags.size()];
            mTags = tags.toArray(mTags);

            mPubsubMode = pubsubMode;
            mDynamicTags.clear();

            if (mLayout.getChildCount() != mTags.length) {  // 如果innerview个数不同，则直接重新生成更方便
                mLayout.removeAllViews();

                for (Tag t : tags) {  // 一次性生成所有的View对象
                    TextView tv = makeView();
                    tv.setText(t.name);
                    tv.setTag(t.path);
                    mLayout.addView(tv);
                }
            } else {  // 复用之前生成的对象
                for (int i = 0; i < mTags.length; i++) {
                    TextView t = (TextView) mLayout.getChildAt(i);
                    t.setText(mTags[i].name);
                    t.setTag(mTags[i].path);
                }
            }
        } else {
            LogUtils.LOGE(TAG, "invalid tags");
        }
    }

    public void setTags(Tag[] tags, int pubsubMode) {
        // Only tags whose tagType is 1 are shown. Example: 5 tags with 2 of type 1 give mTags of
        // length 2, and 2 existing chips are relabeled rather than rebuilt.
        if (tags != null && (tags.length > 0 && tags.length <= 15)) {
            if (tags.length > 15) {
                LogUtils.LOGE(TAG, "tags count more than 15");
            }

            // 仅选择出自定义nearby tags
            List<Tag> customTags = new ArrayList<Tag>();
            for (Tag t : tags) {
                if (t.tagType == 1) {
                    customTags.add(t);
                }
            }
            mTags = new Tag[customTags.size()];
            mTags = customTags.toArray(mTags);

            mPubsubMode = pubsubMode;
            mDynamicTags.clear();

            if (mLayout.getChildCount() != mTags.length) {  // 如果innerview个数不同，则直接重新生成更方便
                mLayout.removeAllViews();

                for (Tag t : customTags) {  // 仅仅生成自定义的,一次性生成所有的View对象
                    TextView tv = makeView();
                    tv.setText(t.name);
                    tv.setTag(t.path);
                    mLayout.addView(tv);
                }
            } else {  // 复用之前生成的对象
                for (int i = 0; i < mTags.length; i++) {
                    TextView t = (TextView) mLayout.getChildAt(i);
                    t.setText(mTags[i].name);
                    t.setTag(mTags[i].path);
                }
            }
        } else {
            LogUtils.LOGE(TAG, "invalid tags");
        }
    }

    /**
     * The click handler reads the view tag at click time, so relabeling a reused chip also changes
     * the string it reports.
     */
    private TextView makeView() {
        TextView t = new TextView(getContext());

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 6, 20, 6);

        t.setLayoutParams(params);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine();
        t.setTextSize(11);
        t.setBackgroundResource(R.drawable.ic_tag_background);
        t.setTextColor(getContext().getResources().getColor(android.R.color.white));
        t.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String path = (String) v.getTag();
                LogUtils.LOGD(TAG, "onClick() : " + path);

                if (mListenter != null) {
                    mListenter.onTagClick(path);
                } else {
                    startPubsubActivity(path);
                }

            }
        });

        return t;
    }

    /**
     * The path travels as the "path" extra. The latest-tag record is written after the activity is
     * started, stamped with the current time in milliseconds.
     */
    private void startPubsubActivity(String tagPath) {
        Intent intent = new Intent(getContext(), PubsubActivity.class);

        intent.putExtra("path", tagPath);
        if (mPubsubMode == 2) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        getContext().startActivity(intent);

        DbUtils.changeLatestTag(getContext().getContentResolver(), tagPath,
                System.currentTimeMillis());
    }
}
