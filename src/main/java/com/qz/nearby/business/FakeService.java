/*
 * Gives UI code a fire-and-forget way to ask the background sync service for network work. Each
 * public method builds an explicit intent aimed at SyncEngineService and picks an action string
 * naming the operation. It copies its arguments into extras, or for content to upload into the
 * intent's data Uri. It then stamps the intent with a fresh number from the shared getRequestId
 * counter, starts the service and returns that number at once. No result is produced here; the
 * returned id is the same value carried in the request_id extra, so a caller can tell its own
 * request apart from others handled by the service.
 */
package com.qz.nearby.business;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.qz.nearby.business.engine.SyncEngineService;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;

/**
 * 本地接口，供其他组件直接调用。请求交给SyncEngineService处理，返回请求id。
 */
public class FakeService {
    /**
     * Log tag for the LOGI lines written by the pubsub query methods (getPubsubByTag,
     * getPubsubById, getPubsub, getHotPubsub).
     */
    private static final String TAG = LogUtils.makeLogTag(FakeService.class);

    /**
     * Next id to hand out. It starts at 1 and lives only as long as the process, so ids begin
     * again at 1 after the process is recreated and are unique only within one process run.
     */
    private static long sRequestId = 1;

    /**
     * Returns the current value and then increments it, under the class lock, so two threads
     * calling at once still get distinct ids: the first call gives 1, the second 2, and so on.
     * Every request method below calls it exactly once, and only after its argument checks pass.
     */
    private synchronized static long getRequestId() {
        return sRequestId++;
    }

    /**
     * Instance method, unlike most here, so a FakeService object is needed to call it; it sends
     * only the action and the request id.
     */
    public  long demo(Context context) {

        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.API_DEMO");
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        // startService returns without waiting for the service to act, so the id below reaches the
        // caller before any work has been done.
        context.startService(intent);
        return requestId;
    }

    /**
     * Carries nothing beyond the action and request id; which items count as pending is not passed
     * in from here.
     */
    public static long uploadPending(Context context) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.UPLOAD_PENDING");
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Credentials go into the extras exactly as given; nothing checks them for null or emptiness
     * here, so such values reach the service unchanged.
     */
    public static long login(Context context, String username, String password) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.LOGIN");
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Like uploadPending, sends only the action and the request id.
     */
    public static long logout(Context context) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.LOGOUT");
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Paging window for a list: count, since_id and max_id are passed through unchecked, and
     * refresh_mode is an int whose meaning is left to the service. The three task-list methods
     * below send the same four extras and differ only in action.
     */
    public static long getFavorites(Context context, long since, long max, long count,
            int refreshMode) {

        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_FAVORITES");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Same extras as getFavorites; only the action string differs.
     */
    public static long getAssignedTask(Context context, long since, long max, long count,
            int refreshMode) {

        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_ASSIGNED_TASK");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Same extras as getFavorites; only the action string differs.
     */
    public static long getUndergoingTask(Context context, long since, long max, long count,
            int refreshMode) {

        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_UNDERGOING_TASK");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Same extras as getFavorites; only the action string differs.
     */
    public static long getFinishTask(Context context, long since, long max, long count,
            int refreshMode) {

        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_FINISH_TASK");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    // tagType: 0 按标签路径查询, 1 按本地标签查询（需要scope）
    public static long getPubsubByTag(Context context, long since, long max, long count,
            String tag, int tagType, String scope, int refreshMode) {
        LogUtils.LOGI(TAG, "getPubsubByTag()");
        // Argument checks run before any intent is built, so a bad call throws
        // IllegalStateException without reaching the service or taking a request id. An empty or
        // null tag fails, a tagType other than 0 or 1 fails, and tagType 1 with an empty or null
        // scope fails.
        if (TextUtils.isEmpty(tag)) {
            throw new IllegalStateException("no tag");
        }
        if (!(tagType == 0 || tagType == 1)) {
            throw new IllegalStateException("invalid tag type");
        }
        if (tagType == 1) {
            if (TextUtils.isEmpty(scope)) {
                throw new IllegalStateException("no scope");
            }
        }

        Intent intent = new Intent(context, SyncEngineService.class);
        // Shares the GET_PUBSUB action with getPubsub; the two are told apart only by their
        // extras. This one sends type plus either path, or name and scope; the other sends
        // latitude and longitude.
        intent.setAction("com.qz.nearby.action.GET_PUBSUB");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("refresh_mode", refreshMode);
        intent.putExtra("type", tagType);

        // For type 1 the name that GeoUtils derives from the path is sent together with the scope.
        // For type 0 the whole path string is sent as given.
        if (tagType == 1) {
            intent.putExtra("name", GeoUtils.getTagNameFromPath(tag));
            intent.putExtra("scope", scope);
        } else if (tagType == 0) {
            intent.putExtra("path", tag);
        } else {
            throw new IllegalStateException("unknown tag type=" + tagType);
        }

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Fetches one pubsub by server id; sid is not checked, so zero or negative values are passed
     * on.
     */
    public static long getPubsubById(Context context, long sid) {
        LogUtils.LOGI(TAG, "getPubsubById()");

        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_PUBSUB_ID");
        intent.putExtra("pubsub_server_id", sid);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Location-based variant of the GET_PUBSUB request: latitude and longitude go in as double
     * extras and no type extra is set, unlike getPubsubByTag.
     */
    public static long getPubsub(Context context, long since, long max, long count, double lat,
            double lon, int refreshMode) {
        LogUtils.LOGI(TAG, "getPubsub()");
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_PUBSUB");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lon);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Sends no refresh_mode extra, unlike the other paged list requests.
     */
    public static long getMyPubsub(Context context, long since, long max, long count) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_MYPUBSUB");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * scope is not checked here, so a null scope is sent as a null extra.
     */
    public static long getHotPubsub(Context context, String scope, int refreshMode) {
        LogUtils.LOGI(TAG, "getHotPubsub()");
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_HOT_PUBSUB");
        intent.putExtra("scope", scope);
        intent.putExtra("refresh_mode", refreshMode);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public  static long getHotTags(Context context, String scope) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_HOT_TAGS");
        intent.putExtra("scope", scope);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Same paging extras as the other list requests, plus the caller's user_server_id.
     */
    public static long getUserPubsub(Context context, long userServerId, long since, long max,
            long count, int refreshMode) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_USER_PUBSUB");
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("user_server_id", userServerId);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Pages the comments of the pubsub whose server id is sent as pubsub_server_id, with the usual
     * paging extras.
     */
    public static long getComments(Context context, long pubsubServerId, long since, long max,
            long count, int refreshMode) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_COMMENTS");
        intent.putExtra("pubsub_server_id", pubsubServerId);
        intent.putExtra("count", count);
        intent.putExtra("since_id", since);
        intent.putExtra("max_id", max);
        intent.putExtra("refresh_mode", refreshMode);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * status is forwarded as pubsub_user_status; no range is enforced here.
     */
    public static long getPubsubPeople(Context context, long sid, int status) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_PUBSUB_PEOPLE");
        intent.putExtra("pubsub_server_id", sid);
        intent.putExtra("pubsub_user_status", status);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Instance method like demo; it sends no extras other than the request id.
     */
    public  long getMe(Context context) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_ME");

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * The pubsub to send is given as a content Uri set as the intent's data, not as an extra, so
     * the service receives only the Uri. postComment and uploadAvatarOrCover follow the same
     * pattern.
     */
    public static long postPubsub(Context context, Uri pubsubUri) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.POST_PUBSUB");
        intent.setData(pubsubUri);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public static long postComment(Context context, Uri uri) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.POST_COMMENTS");
        intent.setData(uri);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Unlike postUser, this rejects a server id of zero or less with IllegalStateException before
     * a request id is taken: sid 1 passes, sid 0 throws.
     */
    public static long getUser(Context context, long sid) {
        if (sid <= 0) {
            throw new IllegalStateException("no user server id");
        }
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.GET_USER");
        intent.putExtra("user_server_id", sid);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public static long postUser(Context context, long id) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.POST_USER");
        intent.putExtra("user_server_id", id);

        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * The task is addressed by pubsub_server_id. takeTask, cancelTask, closeTask, favorite and
     * unfavorite each send just that one id under a different action.
     */
    public static long takeTask(Context context, long id) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.TAKE_TASK");
        intent.putExtra("pubsub_server_id", id);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }
    public  static long cancelTask(Context context, long id) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.ACTION_CANCEL_TASK");
        intent.putExtra("pubsub_server_id", id);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * Needs both ids: taskId goes under pubsub_server_id and userId under user_server_id.
     */
    public static long assignTask(Context context, long taskId,long userId) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.ASSIGN_TASK");
        intent.putExtra("pubsub_server_id", taskId);
        intent.putExtra("user_server_id", userId);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public static long closeTask(Context context, long id) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.ACTION_CLOSE_TASK");
        intent.putExtra("pubsub_server_id", id);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public static long unfavorite(Context context, long id) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.UNFAVORITE");
        intent.putExtra("pubsub_server_id", id);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public static long favorite(Context context, long id) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.FAVORITE");
        intent.putExtra("pubsub_server_id", id);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public static long uploadAvatarOrCover(Context context, Uri uri) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.UPLOAD_AVATOR_COVER");
        intent.setData(uri);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * The feedback text is forwarded unchecked as the feedback extra.
     */
    public static long postFeedback(Context context, String feedback) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.POST_FEEDBACK");
        intent.putExtra("feedback", feedback);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    public  static long checkVersion(Context context) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.CHECK_VERSION");
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }

    /**
     * json is forwarded as an opaque string; this class neither builds nor validates it.
     */
    public static long changePassword(Context context, String json) {
        Intent intent = new Intent(context, SyncEngineService.class);
        intent.setAction("com.qz.nearby.action.CHANGE_PASSWORD");
        intent.putExtra("json", json);
        final long requestId = getRequestId();
        intent.putExtra("request_id", requestId);
        context.startService(intent);
        return requestId;
    }
}
