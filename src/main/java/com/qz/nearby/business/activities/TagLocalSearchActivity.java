/*
 * Searches locally stored tags as the user types and offers to continue the search on the server.
 * Each text change updates a coloured "search online" hint and restarts a CursorLoader whose URI
 * carries the encoded filter, and the resulting cursor feeds TagFrequencyAdapter. Tapping a row
 * opens PubsubActivity for that tag. Tapping the hint, when a network is available and text is
 * present, hides the keyboard, opens TagServerSearchActivity with the text and clears the field.
 * Any clearing of the field fires the watcher again, which hides the hint and reloads with an
 * empty filter.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.TagFrequencyAdapter;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

public class TagLocalSearchActivity extends ToolbarActivity {

    private static final String TAG = LogUtils.makeLogTag(TagLocalSearchActivity.class);

    private EditText mSearchEdit;
    private ListView mList;
    private TagFrequencyAdapter mAdapter;
    /**
     * Hidden at start and shown by setSearchHit only while the field holds text.
     */
    private View mSearchHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtils.LOGD(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_local_tag);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        mSearchEdit = (EditText)findViewById(R.id.search_content);
        mSearchEdit.addTextChangedListener(mSearchEditTextWacher);

        ImageButton clear = (ImageButton)findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, which hides the hint and reruns the
                // local search with an empty filter.
                mSearchEdit.setText("");
            }
        });

        mSearchHintView = findViewById(R.id.search_online);
        mSearchHintView.setVisibility(View.GONE);
        mSearchHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network availability is checked before the input, so offline users get the
                // connection message even when the field is empty.
                if (!Utils.isNetworkAvailable(TagLocalSearchActivity.this)) {
                    Toast.makeText(TagLocalSearchActivity.this, R.string.internal_error_connection,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String searchContent = Utils.getText(mSearchEdit);
                    // An empty query is refused with a toast that names the search-content field.
                    if (TextUtils.isEmpty(searchContent)) {
                        Toast.makeText(TagLocalSearchActivity.this,
                                getString(R.string.please_input, getString(R.string.search_content)), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // hide soft keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);

                    startTagServerSearchActivity(searchContent);
                    
                    // clear edit text
                    mSearchEdit.setText("");                   
                }
            }
        });

        View emptyView = findViewById(R.id.empty_view);
        TextView tv = (TextView)emptyView.findViewById(R.id.empty_text);
        tv.setText(R.string.no_search_result);
        ImageView iv = (ImageView)emptyView.findViewById(R.id.empty_image);
        iv.setVisibility(View.GONE);

        mList = (ListView)findViewById(R.id.search_list);
        mAdapter = new TagFrequencyAdapter(this, 1);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Cursor cursor = (Cursor)mAdapter.getItem(position);
                startPubsubActivity(DbUtils.toTag(cursor));
            }
        });
        mList.setEmptyView(emptyView);

        // The first load uses an empty filter, the same query a cleared field produces.
        searchLocal("");
    }

    private void startPubsubActivity(Tag tag) {

        LogUtils.LOGD(TAG, "startPubsubActivity() : " + tag);

        Intent intent = new Intent(this, PubsubActivity.class);
        intent.putExtra("path", tag.path);
        startActivity(intent);
    }

    private void startTagServerSearchActivity(String filter) {

        LogUtils.LOGD(TAG, "startTagServerSearchActivity()");

        Intent intent = new Intent(this, TagServerSearchActivity.class);
        intent.putExtra("filter", filter);
        startActivity(intent);
    }

    private TextWatcher mSearchEditTextWacher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // s : whole input
            setSearchHit(s.toString());
            // Each keystroke restarts the loader, which replaces any pending query, so the adapter
            // ends up with the result for the latest text.
            searchLocal(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds the prompt, a space and the filter, and colours everything after the prompt. For
     * example, with a 6-character prompt and the filter "ab", the text is 9 characters long and
     * the span covers indices 6 to 9, which are the space and "ab".
     */
    private void setSearchHit(CharSequence s) {
        String filter = s.toString();

        String prompts = getResources().getString(R.string.search_online);

        String text = prompts + " " + filter;

        if (s.length() > 0) {

            SpannableStringBuilder builder = new SpannableStringBuilder(text);

            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.tag_select_indicator));

            builder.setSpan(span, prompts.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSearchHintView.setVisibility(View.VISIBLE);
            TextView tv = (TextView)mSearchHintView.findViewById(R.id.textual);
            tv.setText(builder);
        } else {
            mSearchHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Public so a caller can rerun the search; the filter travels to onCreateLoader through the
     * args bundle.
     */
    public void searchLocal(String filter) {
        Bundle b = new Bundle();
        b.putString("filter", filter);

        getSupportLoaderManager().restartLoader(TAGS_QUERY_TOKEN, b, mLoaderListener);
    }

    private static final int TAGS_QUERY_TOKEN = 0;
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderListener =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String filter = "";
            if (args != null) {
                // searchLocal always puts "filter" into the bundle, so args normally carry a
                // string.
                filter = args.getString("filter");
            }

            return new CursorLoader(TagLocalSearchActivity.this,
                    Uri.withAppendedPath(Columns.TagsLookupColumns.CONTENT_URI, Uri.encode(filter)),
                    null,
                    null,
                    null,
                    null);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            mAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            mAdapter.swapCursor(null);
        }
    };
}
