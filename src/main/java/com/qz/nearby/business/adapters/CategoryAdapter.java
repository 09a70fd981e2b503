/*
 * Shows a list of category strings as rows with an icon and a label, reusing row views and caching
 * their child views in a holder stored as the view's tag. Only the exact value "supermarket" gets
 * its own label and icon; every other string, whatever its text, falls back to the shared "other"
 * label and icon.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.R;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<String> {

    public CategoryAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView inflates a fresh row, so newView must always attach the holder
        // that bindView reads back from the tag.
        if (convertView == null) convertView = newView(parent);
        bindView(position, convertView, parent);
        return convertView;
    }

    private View newView(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_category, null);
        ViewHolder vh = new ViewHolder();
        vh.icon = (ImageView) v.findViewById(R.id.category_icon);
        vh.name = (TextView) v.findViewById(R.id. category_text);
        v.setTag(vh);
        return v;
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
    }

    private void bindView(int position, View v, ViewGroup parent) {
        String category = getItem(position);
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.name.setText(getLocalString(category));
        vh.icon.setImageResource(getIcon(category));
    }

    private String getLocalString(String category) {
        // The match is exact and case-sensitive, and a null category throws here.
        return category.equals("supermarket") ?
                getContext().getString(R.string.night_supermarket) :
                getContext().getString(R.string.find_somebody_to_help);
    }

    private int getIcon(String category) {
        return category.equals("supermarket") ?
                R.drawable.ic_item_category_supermarket : R.drawable.ic_item_category_other;
    }
}
