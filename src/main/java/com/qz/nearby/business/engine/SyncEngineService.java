/*
 * Runs the app's network requests as an IntentService, so the platform handles each queued Intent
 * one at a time on a single worker thread. The Intent action selects a handler. The handler checks
 * the extras it needs, calls a PubsubSyncAgent or an AuthenticationAgent, and reports back with a
 * local broadcast. That broadcast carries an ok or failed status, a result key, the action, the
 * caller's request_id and some echoed extras. Failures are read from the agent's own error state
 * through handleError. Login and logout also update preferences, the local database and the push
 * alias, in a fixed order.
 */
package com.qz.nearby.business.engine;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.qz.nearby.api.types.User;
import com.qz.nearby.api.types.VersionInfo;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handlers share the two agent fields, so a handler reads errors only from the agent it just used;
 * the fields are reset at the start of every request.
 */
public class SyncEngineService extends IntentService {

    private static final String TAG = makeLogTag(SyncEngineService.class);

    /**
     * Created on first use by ensurePubsubAgent() and ensureAuthenticationAgent(), then reused for
     * the rest of the request. Both are built on NearbyApplication.sClient.
     */
    private PubsubSyncAgent mPubsubSyncAgent;
    private AuthenticationAgent mAuthenticationAgent;
    
    public SyncEngineService() {
        // IntentService uses this name for its worker thread.
        super("SyncEngineService");
    }

    /**
     * Runs on the worker thread, so blocking network and database calls are allowed here; a null
     * action makes the first equals call throw NullPointerException.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action = workIntent.getAction();
        // fresh agents for each request, so an error of an earlier request is not reported again
        mPubsubSyncAgent = null;
        mAuthenticationAgent = null;

        if (action.equals("com.qz.nearby.action.UPLOAD_PENDING")) {
            uploadPending();
        } else if (action.equals("com.qz.nearby.action.POST_PUBSUB")) {
            postPubsub(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_PUBSUB")) {
            getPubsub(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_PUBSUB_ID")) {
            getPubsubById(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_MYPUBSUB")) {
            getMyPubsub(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_HOT_PUBSUB")) {
            getHotPubsub(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_USER_PUBSUB")) {
            getUserPubsub(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_HOT_TAGS")) {
            getHotTags(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_COMMENTS")) {
            getComments(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_ME")) {
            getMe(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_USER")) {
            getUser(workIntent);
        } else if (action.equals("com.qz.nearby.action.POST_USER")) {
            postUser(workIntent);
        } else if (action.equals("com.qz.nearby.action.LOGIN")) {
            login(workIntent);
        } else if (action.equals("com.qz.nearby.action.LOGOUT")) {
            logout(workIntent);
        } else if (action.equals("com.qz.nearby.action.API_DEMO")) {
            demo();
        } else if (action.equals("com.qz.nearby.action.POST_COMMENTS")) {
            postComments(workIntent);
        } else if (action.equals("com.qz.nearby.action.FAVORITE")) {
            favorite(workIntent);
        } else if (action.equals("com.qz.nearby.action.UNFAVORITE")) {
            unfavorite(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_FAVORITES")) {
            getFavorites(workIntent);
        } else if (action.equals("com.qz.nearby.action.UPLOAD_AVATOR_COVER")) {
            postAvatorAndCover(workIntent);
        } else if (action.equals("com.qz.nearby.action.POST_FEEDBACK")) {
            postFeedback(workIntent);
        } else if (action.equals("com.qz.nearby.action.CHECK_VERSION")) {
            checkVersion(workIntent);
        } else if (action.equals("com.qz.nearby.action.CHANGE_PASSWORD")) {
            changePassword(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_ASSIGNED_TASK")) {
            getAssignedTasks(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_UNDERGOING_TASK")) {
            getUndergoingTasks(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_FINISH_TASK")) {
            getFinishTasks(workIntent);
        } else if (action.equals("com.qz.nearby.action.GET_PUBSUB_PEOPLE")) {
            getPubsubPeople(workIntent);
        } else if (action.equals("com.qz.nearby.action.TAKE_TASK")) {
            takeTask(workIntent);
        } else if (action.equals("com.qz.nearby.action.ASSIGN_TASK")) {
            assignTask(workIntent);
        } else if (action.equals("com.qz.nearby.action.ACTION_CLOSE_TASK")) {
            closeTask(workIntent);
        } else if (action.equals("com.qz.nearby.action.ACTION_CANCEL_TASK")) {
            cancelTask(workIntent);
        } else {
            // An action outside this list is treated as a programming error and crashes the
            // request rather than being ignored.
            throw new IllegalStateException("unknown action="+action);
        }
    }

    /**
     * Success replies carry only the common fields built by getBroadcastIntent; any result data is
     * added afterwards by the caller.
     */
    private Intent getOkBroadcastIntent(String key, String action, Intent intent) {
        return getBroadcastIntent("service_status_ok", key, action, intent);
    }
    
    /**
     * Failure replies add the four ServiceError fields so receivers can show the message or react
     * to the HTTP or server-specific code.
     */
    private Intent getFailedBroadcastIntent(String key, String action, ServiceError error, Intent intent) {
        Intent it = getBroadcastIntent("service_status_failed", key, action, intent);
        it.putExtra("com.qz.nearby.engine.sync.ERROR_HTTP_CODE", error.httpCode);
        it.putExtra("com.qz.nearby.engine.sync.ERROR_NEARBY_CODE", error.nearbyCode);
        it.putExtra("com.qz.nearby.engine.sync.ERROR_MESSAGE", error.message);
        it.putExtra("com.qz.nearby.engine.sync.ERROR_DESCRIPTION", error.description);
        return it;
    }
    
    /**
     * Every reply uses the same action and differs only in extras; receivers filter on KEY and
     * ACTION_KEY, and match request_id to their own request.
     */
    private Intent getBroadcastIntent(String status, String key, String action, Intent intent) {
        Intent localIntent = new Intent("com.qz.nearby.engine.sync.BROADCAST");
        localIntent.putExtra("com.qz.nearby.engine.sync.STATUS", status);
        localIntent.putExtra("com.qz.nearby.engine.sync.KEY", key);
        localIntent.putExtra("com.qz.nearby.engine.sync.ACTION_KEY", action);
        // A request sent without request_id is answered with request_id 0.
        localIntent.putExtra("request_id", intent.getLongExtra("request_id", 0));
        
        // Optional extras are copied only when the request had them, so a receiver can still use
        // hasExtra on the reply; the fallback defaults are never used because of the hasExtra
        // check.
        if (intent.hasExtra("refresh_mode")) {
            localIntent.putExtra("refresh_mode", intent.getIntExtra("refresh_mode", 0));
        }
        
        if (intent.hasExtra("pubsub_server_id")) {
            localIntent.putExtra("pubsub_server_id", intent.getLongExtra("pubsub_server_id", -1));
        }
        
        if (intent.hasExtra("user_server_id")) {
            localIntent.putExtra("user_server_id", intent.getLongExtra("user_server_id", -1));
        }
      
        return localIntent;
    }
    
    /**
     * LocalBroadcastManager delivers only inside this app's process.
     */
    private void notifyRequest(Intent localIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
    
    private void notifyRequestOk(String key, String action, Intent intent) {
        Intent localIntent = getOkBroadcastIntent(key, action, intent);
        notifyRequest(localIntent);
    }

    /**
     * Precondition: a non-null error that reports hasError(); handleError guarantees this by
     * checking the agent first, and any other caller gets an IllegalStateException.
     */
    private void notifyRequestError(String key, ServiceError error, String action, Intent intent) {
        if (error != null && error.hasError()) {
            Intent localIntent = getFailedBroadcastIntent(key, action, error, intent);
            notifyRequest(localIntent);
        } else {
            throw new IllegalStateException("no error");
        }
    }
    
    /**
     * The choice depends on the agent's error state, not on the handler's result; for example, if
     * getHotTags returns 0 but the agent recorded no error, an ok reply without a count is sent.
     */
    private void handleError(String key, BaseAgent agent, String action, Intent intent) {
        if (agent.hasError()) {
            notifyRequestError(key, agent.getError(), action, intent);
        } else {
            notifyRequestOk(key, action, intent);
        }
    }

    /**
     * Because onHandleIntent nulls the field, this builds a new agent once per request, and later
     * calls in the same request reuse it.
     */
    private void ensurePubsubAgent() {
        if (mPubsubSyncAgent == null) {
            mPubsubSyncAgent = new PubsubSyncAgent(this, NearbyApplication.sClient);
        }
    }
    
    private void ensureAuthenticationAgent() {
        if (mAuthenticationAgent == null) {
            mAuthenticationAgent = new AuthenticationAgent(this, NearbyApplication.sClient);
        }
    }
    
    /**
     * Runs the agent's demo call and sends no broadcast.
     */
    private void demo() {
        ensurePubsubAgent();
        mPubsubSyncAgent.demo();
    }

    /**
     * Sends no broadcast; a false return only logs the agent's error, and login calls this without
     * looking at the result.
     */
    private void uploadPending() {
        ensurePubsubAgent();
        if (!mPubsubSyncAgent.uploadPending()) {
            LOGE(TAG, "upload pending failed. error=" + mPubsubSyncAgent.getError());
        }
    }

    /**
     * The row to send is identified by the Intent's data Uri; a positive returned id means
     * success.
     */
    private void postPubsub(Intent intent) {
        LOGD(TAG, "postPubsub()");

        Uri uri = intent.getData();
        if (uri == null) {
            throw new IllegalStateException("no uri");
        }
        
        ensurePubsubAgent();

        long id = mPubsubSyncAgent.postPubsub(uri);
        if (id <= 0) {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.POST_PUBSUB", intent);
        } else {
            notifyRequestOk("pubsub", "com.qz.nearby.action.POST_PUBSUB", intent);
        }
    }
    
    /**
     * Filter and paging options come from Utils.getMap(intent), and the SyncResult writes its own
     * result extras into the ok reply before it is sent.
     */
    private void getPubsub(Intent intent) {
        ensurePubsubAgent();
                
        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getPubsub() : " + Utils.getRefreshModeString(refreshMode));
        
        Map<String, Object> options = Utils.getMap(intent);
        SyncResult ret = mPubsubSyncAgent.getPubsub(options, refreshMode);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.GET_PUBSUB", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", "com.qz.nearby.action.GET_PUBSUB", intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }
    
    private void getPubsubById(Intent intent) {
        ensurePubsubAgent();

        // A default of -1 makes a missing extra fail the check below.
        long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
        if (pubsubServerId <= 0) {
            throw new IllegalStateException("pubsubServerId invalid");
        }
        
        boolean succeed = mPubsubSyncAgent.getPubsub(pubsubServerId);
        if (!succeed) {
            // intent.getAction() is the GET_PUBSUB_ID action here, so the reply carries that
            // action rather than GET_PUBSUB.
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", intent.getAction(), intent);
            notifyRequest(localIntent);
        }
    }

    private void getUserPubsub(Intent intent) {
        ensurePubsubAgent();

        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getUserPubsub() : " + Utils.getRefreshModeString(refreshMode));
        
        // A missing extra defaults to 0 and fails the check, so no request goes out without a
        // user.
        long userServerId = intent.getLongExtra("user_server_id", 0);
        if (userServerId <= 0) {
            throw new IllegalStateException("userServerId invalid");
        }

        Map<String, Object> options = Utils.getMap(intent);
        // The refresh mode is only logged here and is not passed to the agent.
        SyncResult ret = mPubsubSyncAgent.getUserPubsub(userServerId, options);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.GET_USER_PUBSUB", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", "com.qz.nearby.action.GET_USER_PUBSUB", intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
        
    }
    
    private void getFavorites(Intent intent) {
        ensurePubsubAgent();

        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getFavorites() : " + Utils.getRefreshModeString(refreshMode));
        
        Map<String, Object> options = Utils.getMap(intent);
        // As with getUserPubsub, the refresh mode is only logged.
        SyncResult ret = mPubsubSyncAgent.getFavorites(options);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.GET_FAVORITES", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", "com.qz.nearby.action.GET_FAVORITES", intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }

    /**
     * The three task queries differ only in which agent method runs; the reply action is copied
     * from the request.
     */
    private void getAssignedTasks(Intent intent) {
        ensurePubsubAgent();

        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getAssignedTasks() : " + Utils.getRefreshModeString(refreshMode));

        Map<String, Object> options = Utils.getMap(intent);
        SyncResult ret = mPubsubSyncAgent.getAssignedTasks(options, refreshMode);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", intent.getAction(), intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }

    private void getUndergoingTasks(Intent intent) {
        ensurePubsubAgent();

        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getUndergoingTasks() : " + Utils.getRefreshModeString(refreshMode));

        Map<String, Object> options = Utils.getMap(intent);
        SyncResult ret = mPubsubSyncAgent.getUndergoingTasks(options, refreshMode);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", intent.getAction(), intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }

    private void getFinishTasks(Intent intent) {
        ensurePubsubAgent();

        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getFinishTasks() : " + Utils.getRefreshModeString(refreshMode));

        Map<String, Object> options = Utils.getMap(intent);
        SyncResult ret = mPubsubSyncAgent.getFinishTasks(options, refreshMode);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", intent.getAction(), intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }

    /**
     * Fetches the people tied to a pubsub and replies with their total in the "count" extra.
     */
    private void getPubsubPeople(Intent intent) {
        ensurePubsubAgent();

        long pubsubId = intent.getLongExtra("pubsub_server_id", -1);
        if (pubsubId <= 0) {
            throw new IllegalStateException("no pubsub server id");
        }

        int status = intent.getIntExtra("pubsub_user_status", -1);
        if (pubsubId <= 0) {
            throw new IllegalStateException("no pubsub user status");
        }

        // Example: with status -1 and counts both=2, from=0, to=3, count becomes 5 and an ok reply
        // with count 5 is sent.
        int count = 0;
        if (status == -1) {
            // no status given: fetch people of every type (2 = both, 0 = from, 1 = to)
            int bothCount = mPubsubSyncAgent.getPubsubPeople(pubsubId, 2);
            count += bothCount;

            int fromCount = mPubsubSyncAgent.getPubsubPeople(pubsubId, 0);
            count += fromCount;

            int toCount = mPubsubSyncAgent.getPubsubPeople(pubsubId, 1);
            count += toCount;

            LOGD(TAG, "getPubsubPeople() : all, both=" + bothCount + ", from=" + fromCount + ", to=" + toCount);
        } else {
            count = mPubsubSyncAgent.getPubsubPeople(pubsubId, status);
        }

        LOGD(TAG, "getPubsubPeople() : count=" + count);

        // A zero total goes through handleError, which still replies ok if the agent recorded no
        // error.
        if (count <= 0) {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", intent.getAction(), intent);
            localIntent.putExtra("count", count);
            notifyRequest(localIntent);
        }
    }

    /**
     * Only logs; no broadcast is sent, so nothing answers this action.
     */
    private void getMyPubsub(Intent intent) {
        LOGE(TAG, "getMyPubsub() : not used");
    }
    
    private void getHotPubsub(Intent intent) {
        LOGD(TAG, "getHotPubsub()");
        
        ensurePubsubAgent();
        
        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getHotPubsub() : " + Utils.getRefreshModeString(refreshMode));
        
        // Scope is required; an empty or missing value throws before any network call.
        String scope = intent.getStringExtra("scope");
        if (TextUtils.isEmpty(scope)) {
            throw new IllegalStateException("no scope");
        }

        SyncResult ret = mPubsubSyncAgent.getHotPubsub(scope);
        if (ret == null) {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.GET_HOT_PUBSUB", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", "com.qz.nearby.action.GET_HOT_PUBSUB", intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }

    private void getHotTags(Intent intent) {
        LOGD(TAG, "getHotTags()");
        
        ensurePubsubAgent();

        String scope = intent.getStringExtra("scope");
        if (TextUtils.isEmpty(scope)) {
            throw new IllegalStateException("no scope");
        }

        // The number of hot tags fetched is returned in the "count" extra of the ok reply.
        int count = mPubsubSyncAgent.getHotTags(scope);
        if (count <= 0) {
            handleError("tag", mPubsubSyncAgent, "com.qz.nearby.action.GET_HOT_TAGS", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("pubsub", "com.qz.nearby.action.GET_HOT_TAGS", intent);
            localIntent.putExtra("count", count);
            notifyRequest(localIntent);
        }
    }
    
    private void getComments(Intent intent) {
        ensurePubsubAgent();
                
        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LOGD(TAG, "getComments() : " + Utils.getRefreshModeString(refreshMode));
        
        long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
        if (pubsubServerId <= 0) {
            throw new IllegalStateException("no pubsub server id");
        }
        
        Map<String, Object> options = Utils.getMap(intent);
        // Added after getMap, so it replaces any "pubsub_id" entry that the map already held.
        options.put("pubsub_id", pubsubServerId);
        SyncResult ret = mPubsubSyncAgent.getComments(options);
        if (ret == null) {
            handleError("comments", mPubsubSyncAgent, "com.qz.nearby.action.GET_COMMENTS", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("comments", "com.qz.nearby.action.GET_COMMENTS", intent);
            ret.appendIntent(localIntent);
            notifyRequest(localIntent);
        }
    }

    /**
     * Same contract as postPubsub: the data Uri names the comment to send, and a positive id means
     * success.
     */
    private void postComments(Intent intent) {
        LOGD(TAG, "postComments()");
        
        Uri uri = intent.getData();
        if (uri == null) {
            throw new IllegalStateException("no uri");
        }
        
        ensurePubsubAgent();
        
        long id = mPubsubSyncAgent.postComments(uri);
        if (id <= 0) {
            handleError("comments", mPubsubSyncAgent, "com.qz.nearby.action.POST_COMMENTS", intent);
        } else {
            notifyRequestOk("comments", "com.qz.nearby.action.POST_COMMENTS", intent);
        }
    }

    private void getMe(Intent intent) {
        LOGD(TAG, "getMe()");
        
        ensurePubsubAgent();

        // A null user or a non-positive id counts as failure; on success the server id goes back
        // in "user_server_id".
        User user = mPubsubSyncAgent.getMe(true);
        if (user == null || user.id <= 0) {
            handleError("user", mPubsubSyncAgent, "com.qz.nearby.action.GET_ME", intent);
        } else {
            Intent localIntent = getOkBroadcastIntent("user", "com.qz.nearby.action.GET_ME", intent);
            localIntent.putExtra("user_server_id", user.id);
            notifyRequest(localIntent);
        }
    }

    private void getUser(Intent intent) {
        ensurePubsubAgent();

        // Without a positive uid the request is only logged and no reply is broadcast.
        long uid = intent.getLongExtra("user_server_id", 0);
        if (uid <= 0) {
            LOGE(TAG, "getUser() : no specific uid");
        } else {
            LOGD(TAG, "getUser() : uid=" + uid);
            Map<String, Object> options = new HashMap<String, Object>();
            options.put("uid", uid);

            // The agent returns the user's server id; a positive value is echoed in the reply.
            long serverId = mPubsubSyncAgent.getUser(options);
            if (serverId <= 0) {
                handleError("user", mPubsubSyncAgent, "com.qz.nearby.action.GET_USER", intent);
            } else {
                Intent localIntent = getOkBroadcastIntent("user", "com.qz.nearby.action.GET_USER", intent);
                localIntent.putExtra("user_server_id", serverId);
                notifyRequest(localIntent);
            }
        }
    }

    private void postUser(Intent intent) {
        LOGD(TAG, "postUserInfo()");
        
        long serverId = intent.getLongExtra("user_server_id", 0);
        if (serverId <= 0) {
            throw new IllegalStateException("no user server id");
        }
        
        ensurePubsubAgent();
        
        // This and the following update handlers treat a return of 0 as success and any other
        // value as failure.
        int ret = mPubsubSyncAgent.postUserInfo(serverId);
        if (ret == 0) {
            notifyRequestOk("user", "com.qz.nearby.action.POST_USER", intent);
        } else {
            handleError("user", mPubsubSyncAgent, "com.qz.nearby.action.POST_USER", intent);
        }
    }
    
    /**
     * Favorite and unfavorite both need a positive pubsub server id and reply with key "pubsub".
     */
    private void favorite(Intent intent) {
        LOGD(TAG, "favorite()");
        
        long serverId = intent.getLongExtra("pubsub_server_id", 0);
        if (serverId <= 0) {
            throw new IllegalStateException("no pubsub server id");
        }
        
        ensurePubsubAgent();
        
        int ret = mPubsubSyncAgent.favorite(serverId);
        if (ret == 0) {
            notifyRequestOk("pubsub", "com.qz.nearby.action.FAVORITE", intent);
        } else {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.FAVORITE", intent);
        }
    }
    
    private void unfavorite(Intent intent) {
        LOGD(TAG, "unfavorite()");
        
        long serverId = intent.getLongExtra("pubsub_server_id", 0);
        if (serverId <= 0) {
            throw new IllegalStateException("no pubsub server id");
        }
        
        ensurePubsubAgent();
        
        int ret = mPubsubSyncAgent.unfavorite(serverId);
        if (ret == 0) {
            notifyRequestOk("pubsub", "com.qz.nearby.action.UNFAVORITE", intent);
        } else {
            handleError("pubsub", mPubsubSyncAgent, "com.qz.nearby.action.UNFAVORITE", intent);
        }
    }
    
    /**
     * The data Uri is passed to the agent unchanged and must be present.
     */
    private void postAvatorAndCover(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            throw new IllegalStateException("no avator");
        }
        
        ensurePubsubAgent();

        int ret = mPubsubSyncAgent.postAvatorAndCover(uri);
        if (ret == 0) {
            notifyRequestOk("user", "com.qz.nearby.action.UPLOAD_AVATOR_COVER", intent);
        } else {
            handleError("user", mPubsubSyncAgent, "com.qz.nearby.action.UPLOAD_AVATOR_COVER", intent);
        }
    }

    /**
     * An empty or missing feedback text throws before the agent is created.
     */
    private void postFeedback(Intent intent) {

        String feedback = intent.getStringExtra("feedback");
        if (TextUtils.isEmpty(feedback)) {
            throw new IllegalStateException("no feedback");
        }

        ensurePubsubAgent();

        int ret = mPubsubSyncAgent.postFeedback(feedback);
        if (ret == 0) {
            notifyRequestOk("feedback", "com.qz.nearby.action.POST_FEEDBACK", intent);
        } else {
            handleError("feedback", mPubsubSyncAgent, "com.qz.nearby.action.POST_FEEDBACK", intent);
        }
    }

    /**
     * takeTask, assignTask, closeTask and cancelTask all reply with the request's own action, so
     * one receiver can tell them apart by ACTION_KEY.
     */
    private void takeTask(Intent intent) {
        long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
        if(pubsubServerId <= 0) {
            throw new IllegalStateException("no pubsubServerId");
        }

        ensurePubsubAgent();

        int ret = mPubsubSyncAgent.takeTask(pubsubServerId);

        if (ret == 0) {
            notifyRequestOk("pubsub", intent.getAction(), intent);
        } else {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        }
    }

    private void assignTask(Intent intent) {
        long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
        if(pubsubServerId <= 0) {
            throw new IllegalStateException("no pubsubServerId");
        }
        // Assigning needs both the task's pubsub id and the target user's server id to be
        // positive.
        long userServerId = intent.getLongExtra("user_server_id", -1);
        if(userServerId <= 0) {
            throw new IllegalStateException("no userServerId");
        }
        ensurePubsubAgent();

        int ret = mPubsubSyncAgent.assignTask(pubsubServerId, userServerId);

        if (ret == 0) {
            notifyRequestOk("pubsub", intent.getAction(), intent);
        } else {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        }
    }

    private void closeTask(Intent intent) {
        long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
        if(pubsubServerId <= 0) {
            throw new IllegalStateException("no pubsubServerId");
        }
        ensurePubsubAgent();

        int ret = mPubsubSyncAgent.closeTask(pubsubServerId);

        if (ret == 0) {
            notifyRequestOk("pubsub", intent.getAction(), intent);
        } else {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        }
    }

    private void cancelTask(Intent intent) {
        long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
        if(pubsubServerId <= 0) {
            throw new IllegalStateException("no pubsubServerId");
        }
        ensurePubsubAgent();

        int ret = mPubsubSyncAgent.cancelTask(pubsubServerId);

        if (ret == 0) {
            notifyRequestOk("pubsub", intent.getAction(), intent);
        } else {
            handleError("pubsub", mPubsubSyncAgent, intent.getAction(), intent);
        }
    }
    
    /**
     * The version info is stored in preferences before the ok reply, so a receiver can read it as
     * soon as it is notified; the reply itself carries no version data.
     */
    private void checkVersion(Intent intent) {
        ensurePubsubAgent();
        
        VersionInfo v = mPubsubSyncAgent.checkVersion();
        if (v != null) {
            PreUtils.setNewVersion(this, v);
            notifyRequestOk("version", "com.qz.nearby.action.CHECK_VERSION", intent);
        } else {
            handleError("version", mPubsubSyncAgent, "com.qz.nearby.action.CHECK_VERSION", intent);
        }
    }
    
    /**
     * The "json" extra is passed to the agent as it is, with no presence check here.
     */
    private void changePassword(Intent intent) {
        ensureAuthenticationAgent();
        
        String json = intent.getStringExtra("json");
        
        int ret = mAuthenticationAgent.changePassword(json);
        if (ret == 0) {
            notifyRequestOk("authentication", "com.qz.nearby.action.CHANGE_PASSWORD", intent);
        } else {
            handleError("authentication", mAuthenticationAgent, "com.qz.nearby.action.CHANGE_PASSWORD", intent);
        }
        
    }
    
    /**
     * Order matters: authenticate, set the push alias, fetch the user, mark the user logged in,
     * reset data on an account switch, store the token, optionally save the user, upload pending
     * rows, then reply ok for LOGIN.
     */
    private void login(Intent intent) {
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");

        ensureAuthenticationAgent();
        
        // A non-empty returned string is the access token and means success.
        String act = mAuthenticationAgent.login(username, password);
        if (!TextUtils.isEmpty(act)) {
            LOGD(TAG, "login() : success");
            
            setJpushAlias(username);
            
            ensurePubsubAgent();
            
            // If the user cannot be fetched after a successful login, the request throws instead
            // of sending a failure reply.
            User user = mPubsubSyncAgent.getMe(false);
            if (user == null || user.id <= 0) {
                throw new IllegalStateException("get me failed");
            } else {
                DbUtils.login(getContentResolver(), user.id);
                
                String account = PreUtils.getAccount(this);
                
                // Example: if "alice" was stored and "bob" logs in, or no token is stored, the
                // account is replaced and Utils.setAsInit resets local state before the new token
                // is saved.
                if (TextUtils.isEmpty(PreUtils.getAccessToken(this))
                    || !account.equals(username)) {
                    LOGI(TAG, "login() : switch account from " + account
                         + " to " + username);
                    PreUtils.setAccount(this, username);
                    Utils.setAsInit(this);
                }

                /*
                 * set access token later than user data init(above)
                 */ 
                PreUtils.setAccessToken(this, act);

                // When the fetched user is saved, a GET_ME ok reply with the user id is sent as
                // well, so receivers waiting for getMe also see the login's user.
                if (!DbUtils.isUserDataChanged(getContentResolver(), user.id)) {
                    DbUtils.saveUser(getContentResolver(), user, true);
                    Intent localIntent = getOkBroadcastIntent("user", "com.qz.nearby.action.GET_ME", intent);
                    localIntent.putExtra("user_server_id", user.id);
                    notifyRequest(localIntent);
                }
                
                // Runs on the same pubsub agent; its result does not change the LOGIN reply below.
                uploadPending();
                
                notifyRequestOk("login", "com.qz.nearby.action.LOGIN", intent);
            }
        } else {
            LOGD(TAG, "login() : failed");
            
            // A failed login clears any stored token before the failure reply is sent.
            PreUtils.setAccessToken(this, "");
            handleError("login", mAuthenticationAgent, "com.qz.nearby.action.LOGIN", intent);
        }
    }
    
    /**
     * Logs out on the server and, on success, clears all local session state.
     */
    private void logout(Intent intent) {
        LOGD(TAG, "logout()");
        
        ensureAuthenticationAgent();
        
        int ret = mAuthenticationAgent.logout();
        if (ret == 0) {
            clearAsLogout();
            notifyRequestOk("logout", "com.qz.nearby.action.LOGOUT", intent);
        } else {
            // The server rejecting the token with 401 is treated like a successful logout: local
            // state is cleared and an ok reply is sent.
            if (mAuthenticationAgent.getError().httpCode == 401) { // unauthorized
                LOGI(TAG, "logout() : 401");
                clearAsLogout();
                notifyRequestOk("logout", "com.qz.nearby.action.LOGOUT", intent);
            } else {
                handleError("logout", mAuthenticationAgent, "com.qz.nearby.action.LOGOUT", intent);
            }
        }
    }
    
    /**
     * Clears the push alias, the stored token and server id, and the database login state, then
     * resets via Utils.setAsInit; the agent's own token is cleared only when an authentication
     * agent exists in this request.
     */
    private void clearAsLogout() {
        setJpushAlias("");
        
        PreUtils.setAccessToken(this, "");
        PreUtils.setMyServerId(this, 0L);
        DbUtils.logout(getContentResolver());
        Utils.setAsInit(this);
        
        if (mAuthenticationAgent != null) {
            mAuthenticationAgent.clearToken();
        }
    }
    
    /**
     * JPush reports the result through mJPushAliasCallback; an empty uid is how clearAsLogout
     * clears the alias.
     */
    private void setJpushAlias(String uid) {
        LOGD(TAG, "setJpushAlias(): " + uid);
        JPushInterface.setAliasAndTags(this, uid, null, mJPushAliasCallback);
    }
    
    /**
     * Only logs the outcome; code 0 is success, and a 6002 timeout is logged but no retry is
     * scheduled here.
     */
    private final TagAliasCallback mJPushAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    LOGD(TAG, "Set tag and alias success");
                    break;

                case 6002:
                    LOGD(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    break;

                default:
                    LOGE(TAG, "Failed with errorCode = " + code);
            }
        }
    };
    
}
