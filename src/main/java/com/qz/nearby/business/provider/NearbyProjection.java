package com.qz.nearby.business.provider;

import java.util.HashMap;

/**
 * Projection maps of NearbyProvider's queries: each column a caller may ask for, mapped to the
 * column of the queried table or view. Columns that a join makes ambiguous are qualified.
 */
public final class NearbyProjection {
    private NearbyProjection() {
    }

    public static final HashMap<String, String> sCountProjectionMap = new HashMap<String, String>();
    public static final HashMap<String, String> sPubsubMap = map("_id", "server_id",
            "user_server_id", "title", "summary", "link", "created_at", "tail", "type", "privacy",
            "like", "comment_count", "like_count", "unlike_count", "nearby", "favourite", "hot",
            "task_status", "category", "dirty");
    public static final HashMap<String, String> sPubsubTagRelationsMap = map("_id", "pubsub_id",
            "tag_id");
    public static final HashMap<String, String> sPubsubMediaMap = map("_id", "pubsub_id", "dirty",
            "local", "key");
    public static final HashMap<String, String> sCommentMap = map("_id", "server_id", "pubsub_id",
            "user_server_id", "comment", "tail", "created_at", "type", "like", "like_count",
            "unlike_count", "privacy", "address", "country", "province", "city", "district",
            "street", "latitude", "longitude", "encoding", "dirty");
    /** user, joined with user_lookup when a name filter is given. */
    public static final HashMap<String, String> sUserMap = map("server_id", "avatar", "cover",
            "verified", "description", "display_name", "employer", "dirty", "image_dirty",
            "created_at");
    public static final HashMap<String, String> sProfileMap = map("_id", "user_id", "mobilephone",
            "telephone", "weibo", "weixin", "qq", "email", "url");
    /** The data_all view. */
    public static final HashMap<String, String> sDataProjectionMap = map("_id", "mimetype",
            "mimetype_id", "parent_id", "data1", "data2", "data3", "data4", "data5", "data6",
            "data7", "data8", "data9", "data10", "data11", "data12");
    /** The pubsub_user view. */
    public static final HashMap<String, String> sPubsubUserRelationshipMap = map("_id",
            "pubsub_id", "user_id", "status", "server_id", "avatar", "cover", "verified",
            "employer", "description", "display_name");
    /** tags, joined with tags_lookup when a name filter is given. */
    public static final HashMap<String, String> sTagsMap = map("name", "path", "hot", "ref_count",
            "tag_type", "last_updated");

    static {
        sCountProjectionMap.put("_count", "COUNT(*) AS _count");
        sUserMap.put("_id", "user._id AS _id");
        sTagsMap.put("_id", "tags._id AS _id");
    }

    private static HashMap<String, String> map(String... columns) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String column : columns) {
            map.put(column, column);
        }
        return map;
    }
}
