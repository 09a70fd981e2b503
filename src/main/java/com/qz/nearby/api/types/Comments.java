/*
 * Holds one comment on a pubsub: local-store bookkeeping (localDatabaseId, dirty), fields sent to
 * the server, and server-filled fields such as counts and publisher. Both constructors run clear()
 * first, so unset fields take its defaults. json() writes only the @Expose fields, so id, counts
 * and publisher stay out of the payload.
 */
package com.qz.nearby.api.types;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class Comments extends SafePost {

    public long localDatabaseId;
    public int dirty;
    @Expose
    public long pubsubId;


    @Expose
    public String comment;

    @Expose
    public String tail;

    @Expose
    public int privacy;

    @Expose
    public Geo source;

    // field of server
    public String createdAt;
    public int type;
    public int like;
    public int likeCount;
    public int unlikeCount;
    public User publisher;

    public Comments() {
        clear();
    }

    public Comments(String comment) {
        clear();
        this.comment = comment;
    }

    /**
     * Reuses an existing source Geo by clearing it in place, but always replaces publisher with a
     * new User.
     */
    public void clear() {
        id = 0;
        localDatabaseId = -1;
        dirty = 0;
        pubsubId = 0;
        comment = "";
        createdAt = "";
        tail = "";
        type = 0;
        privacy = 0;
        likeCount = 0;
        like = 0;
        unlikeCount = 0;
        publisher = new User();
        if(source != null) {
            source.clear();
        } else {
            source = new Geo();
        }
    }

    /**
     * Throws IllegalStateException when privacy is outside 0 to 2 (through Pubsub.showPrivacy) or
     * when source.encoding is outside 1 to 3 (through Geo.toString).
     */
    public String toString() {
        return "id=" + localDatabaseId
                + ", server id=" + id
                + ", pubsub id=" + pubsubId
                + ", dirty=\"" + dirty
                + ", comment=\"" + comment + "\""
                + ", tail=\"" + tail + "\""
                + ", created=\"" + createdAt + "\""
                + ", type=" + type
                + ", like=" + like
                + ", like=" + likeCount
                + ", unlike=" + unlikeCount
                + ", privacy=" + Pubsub.showPrivacy(privacy)
                + ", geo: {" + source + "}"
                + ", publisher: {" + publisher + "}";
    }

    /**
     * source appears as a nested object holding its own exposed fields; pubsubId, comment, tail
     * and privacy are the only other keys.
     */
    public String json() {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(this);
    }


}
