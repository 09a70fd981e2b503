/*
 * Caches findViewById results for a reused list-item view. getInstance keeps one ViewHolder per
 * view in a static WeakHashMap. Each ViewHolder stores id-to-view results in a SparseArray held in
 * the view's tag, so the cache stays with the view even when a new ViewHolder is created for it.
 */
package com.qz.nearby.business.utils;

import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caches the child views of a convert view, keyed by view id, in the view's tag.
 * */

public class ViewHolder {

    /**
     * Keys are weak and values are weak references, so this map keeps neither views nor holders
     * alive; a collected holder is recreated.
     */
    private static Map<View, WeakReference<ViewHolder>> mHolderMap = new WeakHashMap<View, WeakReference<ViewHolder>>();
    private View mConvertView;
 
    public static ViewHolder getInstance(View convertView) {
        WeakReference<ViewHolder> ref = mHolderMap.get(convertView);
        ViewHolder viewHolder = ref == null ? null : ref.get();
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            mHolderMap.put(convertView, new WeakReference<ViewHolder>(viewHolder));
        }
        return viewHolder;
    }
 
    public ViewHolder(View convertView) {
        mConvertView = convertView;
    }
 
    /**
     * Unchecked cast: a wrong type fails at the caller's assignment, while the overload taking
     * viewType fails inside cast.
     */
    public <T extends View> T getView(int viewId) {
        return (T) getOrCreateView(viewId);
    }
 
    public <T extends View> T getView(int viewId, Class<T> viewType) {
        return viewType.cast(getOrCreateView(viewId));
    }
  
    private View getOrCreateView(int viewId) {
        SparseArray<View> holder = getOrCreateHolder();
        View view = holder.get(viewId);
        if (view == null) {
            // A null result for an id absent from this view is stored too, but reads back as null,
            // so the lookup repeats on each call.
            view = mConvertView.findViewById(viewId);
            holder.put(viewId, view);
        }
        return view;
    }
  
    private SparseArray<View> getOrCreateHolder() {
        // The tag must be unset or a SparseArray made here; any other tag object makes the cast
        // below throw.
        Object holder = mConvertView.getTag();
        if (null == holder) {
            holder = new SparseArray<View>();
            mConvertView.setTag(holder);
        }
        return (SparseArray<View>) holder;
    }
}
