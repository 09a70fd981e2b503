/*
 * Searches the server for tags matching the "filter" extra within a city scope worked out from the
 * device location, and opens PubsubActivity for a tapped result. onCreate shows a progress view,
 * then feeds the last known or current location to locationUpdated, which derives mScope and calls
 * search. search starts a NetworkActionTask that calls the shared client off the UI thread and
 * wraps the tag list or a ServiceError in a Result. onPostExecute then switches the screen between
 * the list and a "no result" message. Later callbacks from the location agent go through
 * locationUpdated again and can start further searches.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.exceptions.NearbyException;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.TagSearchAdapter;
import com.qz.nearby.business.engine.ServiceError;
import com.qz.nearby.business.location.GaodeLocationTrackAgent;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.List;

import org.scribe.exceptions.OAuthConnectionException;

public class TagServerSearchActivity extends ToolbarActivity {

    private static final String TAG = LogUtils.makeLogTag(TagServerSearchActivity.class);

    /**
     * Intent extra key for the search text; onCreate throws if it is missing or empty.
     */
    public static final String FILTER = "filter";

    private String mFilter;
    /**
     * Set only in locationUpdated; until then search() refuses to run.
     */
    private String mScope;
    private GaodeLocationTrackAgent mLocationTrackAgent;

    private View mSearchView;
    private ProgressBar mProgress;
    private TextView mProgressText;
    private ListView mList;
    private TagSearchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_server_tag);
        setRequestedOrientation(PreUtils.getScreenOrientation(TagServerSearchActivity.this));

        mFilter = getIntent().getStringExtra(FILTER);
        if (TextUtils.isEmpty(mFilter)) {
            throw new IllegalStateException("no filter");
        }
        getSupportActionBar().setTitle(getString(R.string.search) + " \"" + mFilter + "\"");

        mSearchView = findViewById(R.id.search_view);
        mProgress = (ProgressBar) findViewById(R.id.search_progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mList = (ListView) findViewById(R.id.search_list);
        mAdapter = new TagSearchAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the position indexes the adapter directly.
                Tag tag = (Tag) mAdapter.getItem(position);
                startPubsubActivity(tag);
            }
        });

        mLocationTrackAgent = new GaodeLocationTrackAgent(this, new GaodeLocationTrackAgent.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Geo location) {
                locationUpdated(location);
            }
        });
        // The progress view is shown before the location lookup, so it stays up while no valid
        // location is known.
        showSearchStart();
        // Falls back to getLocation when there is no last known fix; if both return null,
        // locationUpdated only logs, and the search waits for the listener.
        Geo location = mLocationTrackAgent.getLastKnownLocation();
        if (location == null) {
            location = mLocationTrackAgent.getLocation();
        }
        locationUpdated(location);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the agent so it delivers no more location callbacks to this activity.
        mLocationTrackAgent.destroy();
    }

    private void locationUpdated(Geo location) {
        // Null locations and any latitude or longitude at or below zero are rejected without
        // changing the screen.
        if (location == null || location.latitude <= 0 || location.longitude <= 0) {
            LogUtils.LOGE(TAG, "get invalid lat/lng");
        } else {
            mScope = GeoUtils.getCityScope(location);
            // When search() cannot start, the spinner is replaced by the no-result message.
            if (!search()) {
                showSearchFinish(0);
            }
        }
    }

    /**
     * Returns true only when a task was started; with no network it shows a toast, and with no
     * scope or filter it only logs.
     */
    private boolean search() {
        boolean isSearching = false;
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.internal_error_connection, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mScope) || TextUtils.isEmpty(mFilter)) {
            LogUtils.LOGD(TAG, "search() : no scope or filter");
        } else {
            NetworkActionTask task = new NetworkActionTask();
            // Argument order must match doInBackground: filter first, then scope.
            task.execute(mFilter, mScope);
            isSearching = true;
        }
        return isSearching;
    }

    /**
     * doInBackground runs the blocking server call on a background thread, and onPostExecute runs
     * on the UI thread to update the views.
     */
    private class NetworkActionTask extends AsyncTask<String, Integer, Result> {
        @Override
        protected Result doInBackground(String... params) {
            String filter = params[0];
            String scope = params[1];
            Result ret = new Result();
            try {
                List<Tag> results = NearbyApplication.sClient.searchTags(filter, scope);
                ret.result = results;
            } catch (NearbyException e) {
                e.printStackTrace();
                ret.error = ServiceError.createFromException(e);
            } catch (OAuthConnectionException e) {
                e.printStackTrace();
                // The Result constructor already created error, so these branches only set a code
                // on it.
                ret.error.nearbyCode = 9000001;
            } catch (IllegalStateException e) {
                ret.error.nearbyCode = 9000004;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result.error.hasError()) {
                ErrorHandler.showError(TagServerSearchActivity.this, result.error);
                showSearchFinish(0);
            } else {
                // doInBackground only stores a List of Tag in result, so this cast holds.
                List<Tag> tags = (List<Tag>) result.result;
                // A null or empty list is shown the same way as a failed search.
                if (tags == null || tags.size() <= 0) {
                    showSearchFinish(0);
                } else {
                    showSearchFinish(tags.size());
                    mAdapter.setData(tags);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Carries either the result list or an error from the background thread to onPostExecute.
     */
    private class Result {
        Object result;
        ServiceError error;

        public Result() {
            result = null;
            error = new ServiceError();
        }
    }

    /**
     * The check on mFilter always passes after onCreate, which throws on an empty filter.
     */
    private void showSearchStart() {
        if (!TextUtils.isEmpty(mFilter)) {
            mList.setVisibility(View.GONE);
            mSearchView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mProgressText.setText(getString(R.string.searching, mFilter));
        }
    }

    /**
     * With a positive size the list replaces the progress view; with zero the spinner is hidden
     * and the message changes to "no result".
     */
    private void showSearchFinish(int size) {
        if (size > 0) {
            mSearchView.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        } else {
            mSearchView.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mProgressText.setText(R.string.no_search_result);
        }
    }

    private void startPubsubActivity(Tag tag) {
        LogUtils.LOGD(TAG, "startPubsubActivity() : " + tag);
        Intent intent = new Intent(this, PubsubActivity.class);
        // The chosen tag's path is passed to PubsubActivity under the "path" extra.
        intent.putExtra("path", tag.path);
        startActivity(intent);
    }
}
