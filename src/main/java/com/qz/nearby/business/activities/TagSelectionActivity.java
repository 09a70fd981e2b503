/*
 * Lets the user build a list of tags and returns it to the caller in the "tag" string-array extra
 * when the done menu item is picked. The starting tags come from the same "tag" extra, and more
 * are added by tapping a local search result or the "click to add" row that shows the typed text.
 * Each change to the search box refreshes that row and restarts one CursorLoader against the tag
 * lookup provider, whose cursor feeds the TagAdapter. The chosen tags live only in the TagLayout
 * inside the list header, which addTag, removeTag and done all read or change.
 */
package com.qz.nearby.business.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.TagAdapter;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.TagLayout;

import java.util.List;

public class TagSelectionActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(TagSelectionActivity.class);
    /**
     * Loader id used by every restartLoader call, so each new search replaces the previous query
     * rather than adding a second loader.
     */
    private static final int TAGS_QUERY_TOKEN = 0;

    private EditText mSearchEdit;
    private View mAddTagHintView;
    private ListView mList;
    private TagAdapter mAdapter;
    private TextView mHeaderEmpty;
    private TagLayout mTagsLayout;

    /**
     * Each edit reruns both the hint update and the local search with the whole current text; the
     * other two callbacks do nothing.
     */
    private TextWatcher mSearchEditTextWacher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setSearchHit(s.toString());
            searchLocal(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_selection);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        mSearchEdit = (EditText) findViewById(R.id.search_content);
        mSearchEdit.addTextChangedListener(mSearchEditTextWacher);

        ImageButton clear = (ImageButton) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which hides the add-tag row and reloads
                // the unfiltered tag list.
                mSearchEdit.setText("");
            }
        });

        mAddTagHintView = findViewById(R.id.add_tag);
        ImageView addTagIcon = (ImageView)mAddTagHintView.findViewById(R.id.icon);
        addTagIcon.setImageResource(R.drawable.ic_add_tag);

        // Stays hidden until the watcher sees non-empty text.
        mAddTagHintView.setVisibility(View.GONE);
        mAddTagHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchContent = Utils.getText(mSearchEdit);
                if (TextUtils.isEmpty(searchContent)) {
                    Toast.makeText(TagSelectionActivity.this,
                            getString(R.string.please_input, getString(R.string.tag)), Toast.LENGTH_SHORT).show();
                } else {
                    // The keyboard is hidden before the tag is added; the text is cleared
                    // afterwards even when valid() rejects the tag.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                    addTag(searchContent);
                    mSearchEdit.setText("");
                }
            }
        });

        View emptyView = findViewById(R.id.empty_view);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.no_search_result);
        ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
        emptyImage.setVisibility(View.GONE);

        mList = (ListView) findViewById(R.id.search_list);

        // The header must be added before setAdapter, because createHeaderView also sets
        // mTagsLayout and mHeaderEmpty, which addTag and removeTag rely on; passing false makes
        // the header row unselectable.
        mList.addHeaderView(createHeaderView(), null, false);
        mAdapter = new TagAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the ListView's header-wrapping adapter, so position
                // already counts the header row and maps to the right cursor row; asking mAdapter
                // with the same position would be one row off.
                Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                addTag(DbUtils.toTag(cursor).name);
            }
        });
        mList.setEmptyView(emptyView);
        // An empty filter loads the full tag list at start, before the user types anything.
        searchLocal("");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_done is handled here and returns true; other ids are logged and passed to
        // the superclass, whose result is returned.
        boolean ret = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_done:
                done();
                ret = true;
                break;
            default:
                LogUtils.LOGE(TAG, "unknown id=" + id);
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private View createHeaderView() {
        View header = LayoutInflater.from(this).inflate(R.layout.item_tag_selection_header, null);
        mTagsLayout = (TagLayout)header.findViewById(R.id.tags_layout);
        mTagsLayout.setOnTagClickListener(new TagLayout.OnTagClickListener() {
            @Override
            public void onTagClick(String tagPath) {
                removeTag(tagPath);
            }
        });
        mHeaderEmpty = (TextView)header.findViewById(R.id.empty_text);
        mHeaderEmpty.setText(getString(R.string.no_added_tags));

        // Tags from the extra go straight into the layout without valid(); when there are none the
        // layout is hidden and the "no added tags" text stays visible.
        String[] tags = getIntent().getStringArrayExtra("tag");
        if (tags != null && tags.length > 0) {
            mHeaderEmpty.setVisibility(View.GONE);
            for (String tag : tags) {
                mTagsLayout.addTag(tag);
            }
        } else {
            mTagsLayout.setVisibility(View.GONE);
        }
        return header;
    }

    /**
     * Shows the typed text after a prompt and colors it. For example, if the prompt string were
     * "Add", prompts is "Add: " (length 5) and text is "Add:  abc" (length 9), so the span covers
     * indexes 5 to 9: the extra space plus "abc". Empty input hides the row instead.
     */
    private void setSearchHit(CharSequence input) {
        String filter = input.toString();
        String prompts = getString(R.string.click_to_add_tag) + ": ";
        String text = prompts + " " + filter;
        if (input.length() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.tag_select_indicator));
            builder.setSpan(span, prompts.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAddTagHintView.setVisibility(View.VISIBLE);
            TextView tv = (TextView)mAddTagHintView.findViewById(R.id.textual);
            tv.setText(builder);
        } else {
            mAddTagHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the filter in a Bundle under "filter", which onCreateLoader reads back; restartLoader
     * drops the previous load, so results from an older, shorter filter are not delivered.
     */
    public void searchLocal(String filter) {
        Bundle bundle = new Bundle();
        bundle.putString("filter", filter);
        getSupportLoaderManager().restartLoader(TAGS_QUERY_TOKEN, bundle, mLoaderListener);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderListener = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Null args fall back to an empty filter.
            String filter = "";
            if (args != null) {
                filter = args.getString("filter");
            }
            // The filter goes into the URI path encoded as one segment, and tag_type is fixed.
            // Results are ordered by hot first, then by ref_count.
            Uri uri = Uri.parse(Columns.TagsLookupColumns.CONTENT_URI + "/" + Uri.encode(filter)).buildUpon()
                    .appendQueryParameter("tag_type", String.valueOf(1)).build();
            // No projection, selection or selection args are given, so all filtering rests on the
            // URI built above.
            return new CursorLoader(TagSelectionActivity.this, uri,  null, null, null, "hot DESC, ref_count DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Shows the newest results; the loader keeps ownership of the cursor.
            mAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader releases the cursor.
            mAdapter.swapCursor(null);
        }
    };

    /**
     * Checks run in a fixed order and only the first failure shows a toast: empty name (false, no
     * toast), five tags already added, longer than 20 characters, contains a space. Only a name
     * passing all of them returns true.
     */
    private boolean valid(String tagName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(tagName)) {
            // Compares with exactly 5, so it blocks a sixth tag as long as tags are added one at a
            // time through addTag.
            if (mTagsLayout.getAddTagCount() == 5) {
                Toast.makeText(this, getString(R.string.help_reatch_max_custom_tag_count), Toast.LENGTH_SHORT).show();
            } else {
                // check if illegal
                int length = tagName.length();
                if (length > 20) {
                    // The toast reports how far over the limit the name is: a 23-character name
                    // gives over = 3.
                    int over = length - 20;
                    Toast.makeText(this, getString(R.string.help_reatch_max_tag_length, over), Toast.LENGTH_SHORT).show();
                } else {
                    if (tagName.contains(" ")) {
                        Toast.makeText(this, getString(R.string.help_tag_not_contain_space, length - 20), Toast.LENGTH_SHORT).show();
                    } else {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Adds the tag only if valid() passes, then switches the header from its empty text to the tag
     * layout.
     */
    private void addTag(String tagName) {
        LogUtils.LOGD(TAG, "add tag: " + tagName);
        if (valid(tagName)) {
            mHeaderEmpty.setVisibility(View.GONE);
            mTagsLayout.setVisibility(View.VISIBLE);
            mTagsLayout.addTag(tagName);
        }
    }

    /**
     * Called with the path the TagLayout reports for a tapped tag; after the last tag is removed
     * the header goes back to its empty text.
     */
    private void removeTag(String tagPath) {
        LogUtils.LOGD(TAG, "remove tag: " + tagPath);
        mTagsLayout.removeTag(tagPath);
        if (mTagsLayout.getAddTagCount() == 0) {
            mHeaderEmpty.setVisibility(View.VISIBLE);
            mTagsLayout.setVisibility(View.GONE);
        }
    }

    private void done() {
        List<String> tags = mTagsLayout.getAddTags();
        String[] results = new String[tags.size()];
        // toArray fills the pre-sized array and returns it, so tagArray holds the tags in the
        // order getAddTags gives them.
        String[] tagArray = tags.toArray(results);
        LogUtils.LOGD(TAG, "done() : " + TextUtils.join(", ", tags));
        Intent intent = new Intent();
        // Uses the same "tag" key the header reads from the start intent, so a caller can pass the
        // result back in unchanged.
        intent.putExtra("tag", tagArray);
        setResult(RESULT_OK, intent);
        finish();
    }
}
