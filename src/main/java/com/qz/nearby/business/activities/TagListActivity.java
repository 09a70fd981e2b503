/*
 * Lists the tags of one type, custom or geo as chosen by the "tag_type" extra, sorted by ref_count
 * in descending order. The tags come from the tags content provider through a CursorLoader.
 * onCreate sets the title, the empty view and the adapter, and then query starts the loader, whose
 * callbacks swap each cursor into TagFrequencyAdapter. Tapping a row opens PubsubActivity for that
 * tag's path and records the tap time as the tag's latest use.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.TagFrequencyAdapter;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

public class TagListActivity extends ToolbarActivity {

    private static final String TAG = LogUtils.makeLogTag(TagListActivity.class);

    private TagFrequencyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtils.LOGD(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_list);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        // A missing extra gives -1, which reaches the exception below, so callers must pass 0 or
        // 1.
        int tagType = getIntent().getIntExtra("tag_type", -1);

        // 1: custom tags, 0: geo tags
        if (tagType == 1) {
            getSupportActionBar().setTitle(getString(R.string.custom_tags));
        } else if (tagType == 0) {
            getSupportActionBar().setTitle(getString(R.string.geo_tags));
        } else {
            throw new IllegalStateException("unknown tag type=" + tagType);
        }

        View emptyView = findViewById(R.id.empty_view);
        TextView tv = (TextView)emptyView.findViewById(R.id.empty_text);
        tv.setText(R.string.no_data);
        ImageView iv = (ImageView)emptyView.findViewById(R.id.empty_image);
        iv.setVisibility(View.GONE);

        ListView listView = (ListView)findViewById(R.id.tag_list);

        mAdapter = new TagFrequencyAdapter(this, 0);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor)parent.getAdapter().getItem(position);
                if (cursor != null) {
                    Tag tag = DbUtils.toTag(cursor);
                    startPubsubActivity(tag);
                    // Records the current time in milliseconds against the tapped tag's path.
                    DbUtils.changeLatestTag(getContentResolver(), 
                            tag.path, System.currentTimeMillis());
                }
            }
        });
        // The empty view also shows before the first load finishes, while the adapter has no rows.
        listView.setEmptyView(emptyView);

        query(tagType);
    }

    private void startPubsubActivity(Tag tag) {
        Intent intent = new Intent(this, PubsubActivity.class);
        intent.putExtra("path", tag.path);
        startActivity(intent);
    }

    private static final String TAGS_SORT_ORDER = "ref_count DESC";
    private static final int TAGS_QUERY_TOKEN = 0;

    /**
     * restartLoader drops any earlier loader under the same token, so calling this again reruns
     * the query with the new type.
     */
    public void query(int tagType) {
        Bundle b = new Bundle();
        b.putInt("tag_type", tagType);
        getSupportLoaderManager().restartLoader(TAGS_QUERY_TOKEN, b, mLoaderListener);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            int tagType = -1;
            if (args != null) {
                tagType = args.getInt("tag_type");
            }

            // The tag type goes into the URI path after "/type/" rather than into a selection, and
            // the sort order asks for the most-referenced tags first.
            return new CursorLoader(TagListActivity.this,
                    Uri.withAppendedPath(Columns.TagsColumns.CONTENT_URI, "/type/" + tagType),
                    null,
                    null,
                    null,
                    TAGS_SORT_ORDER);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mAdapter.swapCursor(cursor);

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Swapping in null lets the adapter drop its reference before the loader releases the
            // old cursor.
            mAdapter.swapCursor(null);

        }
    };

}
