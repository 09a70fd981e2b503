/*
 * Models a pubsub post: text, media links, tags, a source and destination Geo, privacy, and
 * counters and flags filled by the server. clear(), run by the constructor, restores every default
 * and reuses existing Geo objects. clone() copies into a new or given Pubsub, building new nested
 * Geo and User objects. json() sends only @Expose fields, with tags written through
 * TagArraySerializer.
 */
package com.qz.nearby.api.types;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.qz.nearby.api.request.TagArraySerializer;

public class Pubsub extends SafePost {

    // privacy
    public final static int NOT_OPEN = 0;
    /**
     * Codes 0 to 2 are the only values showPrivacy() accepts; any other privacy makes toString()
     * throw.
     */
    public final static int FRIENDS_ONLY = 1;
    public final static int OPEN = 2;

    // separator between the media links
    public final static String MEDIA_SPLIT = " ";

    public long localDatabaseId;
    public int dirty;

    @Expose
    public String title;

    @Expose
    public String summary;

    @Expose
    public String[] mediaLinks;

    @Expose
    public Tag[] tags;

    @Expose
    public Geo source;

    @Expose
    public Geo dest;

    @Expose
    public String tail;

    @Expose
    public int privacy;

    // fields of server
    // FIXME: createdAt here should be final, why not use localDatabaseId directly?
    public String createdAt;
    public int type;
    public int commentCount;
    public int likeCount;
    public int bothCount;
    public int status;
    public int category;
    public CancelReason cancelReason;

    public String link;

    // couldn't be used for server!
    public int unlikeCount;
    public User publisher;

    // like status, updated immediately without dirty set
    public int like;
    // Favorite should be triggered almost immediately
    public boolean favorite;
    // hot indication
    public boolean hot;
    // check if it is a nearby pubsub
    public boolean nearby;

    public Pubsub() {
        clear();
    }

    /**
     * Sets the class type to "pubsub" and starts category at 1, not 0; tags and mediaLinks become
     * empty arrays rather than null, so hasTags() and hasMedia() return false.
     */
    public void clear() {
        setClassType("pubsub");
        id = 0;
        localDatabaseId = -1;
        dirty = 0;
        title = "";
        summary = "";
        link = "";
        tags = new Tag[0];
        mediaLinks = new String[0];
        publisher = new User();
        createdAt = "";
        tail = "";
        type = 0;
        like = 0;
        privacy = 0;
        status = 0;
        category = 1;
        // CancelReason is an inner class, so it can only be created through an enclosing Pubsub,
        // as here.
        cancelReason = new CancelReason();
        // In the constructor source and dest are still null, so new Geo objects are made; later
        // calls clear the existing ones in place.
        if (source != null) {
            source.clear();
        } else {
            source = new Geo();
        }
        if (dest != null) {
            dest.clear();
        } else {
            dest = new Geo();
        }
        commentCount = 0;
        likeCount = 0;
        unlikeCount = 0;
        bothCount = 0;
        favorite = false;
        hot = false;
        nearby = false;
    }


    public String toString() {
        return "id=" + localDatabaseId
                + ", server id=" + id
                + ", dirty=" + dirty
                + ", summary=\"" + summary + "\""
                + ", tail=\"" + tail + "\""
                + ", created=\"" + createdAt + "\""
                + ", type=" + type
                + ", privacy=\"" + showPrivacy(privacy)
                + ", link=\"" + link + "\""
                + ", like=" + like
                + ", likeCount=" + likeCount
                + ", unlikeCount=" + unlikeCount
                + ", comments=" + commentCount
                + ", bothCount=" + bothCount
                + ", favorite=" + favorite
                + ", hot=" + hot
                + ", nearby=" + nearby
                + ", status=" + status
                + ", category=" + category
                + ", cancelReason=" + cancelReason
                + ", mediaLinks=\"" + getMediaLinkString() + "\""
                + " tags=\"" + getTagString() + "\""
                + ", source={" + source + "}"
                + ", dest={" + dest + "}"
                + ", publisher={" + publisher + "}";
    }

    public Pubsub clone() {
        return clone(new Pubsub());
    }

    /**
     * Copies scalar fields straight across; bothCount, nearby and cancelReason are not copied, so
     * u keeps its own values for them.
     */
    public Pubsub clone(Pubsub u) {
        u.id = id;
        u.localDatabaseId = localDatabaseId;
        u.dirty = dirty;
        u.type = type;
        u.commentCount = commentCount;
        u.likeCount = likeCount;
        u.unlikeCount = unlikeCount;
        u.favorite = favorite;
        u.hot = hot;
        u.like = like;
        u.link = link;
        u.createdAt = createdAt;
        u.title = title;
        u.summary = summary;
        u.tail = tail;
        u.privacy = privacy;
        u.status = status;
        u.category = category;

        // Copies the array but not the Tag objects, so both Pubsubs share the same Tag instances.
        // With a null or empty array here, u keeps the tags it had: an empty array for a fresh
        // Pubsub.
        if (tags != null && tags.length > 0) {
            u.tags = new Tag[tags.length];
            System.arraycopy(tags, 0, u.tags, 0, tags.length);
        } // TODO: handle null situation

        if (mediaLinks != null && mediaLinks.length > 0) {
            u.mediaLinks = new String[mediaLinks.length];
            System.arraycopy(mediaLinks, 0, u.mediaLinks, 0, mediaLinks.length);
        }
        // User.clone() and Geo.clone() build new objects, so replacing fields on the copy's
        // publisher, source or dest leaves this Pubsub's objects unchanged.
        if (publisher != null) {
            u.publisher = publisher.clone();
        }
        if (source != null) {
            u.source = source.clone();
        }
        if (dest != null) {
            u.dest = dest.clone();
        }
        return u;
    }

    public String json() {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Tag[].class, new TagArraySerializer())
                .create();
        return gson.toJson(this);
    }

    /**
     * Joins links with a single space, e.g. ["a", "b"] gives "a b"; null or empty gives "".
     */
    public String getMediaLinkString() {
        return (mediaLinks != null && mediaLinks.length > 0) ?
                TextUtils.join(MEDIA_SPLIT, mediaLinks) : "";
    }

    /**
     * Needs positive latitude and longitude, as Geo.isValid() does; hasDest() also needs range >
     * 0.
     */
    public boolean hasSource() {
        return source != null && source.latitude > 0.0 && source.longitude > 0.0;
    }

    public boolean hasDest() {
        return dest != null && dest.latitude > 0.0 && dest.longitude > 0.0 && dest.range > 0;
    }

    public boolean hasMedia() {
        return mediaLinks != null && mediaLinks.length > 0;
    }

    public boolean hasTags() {
        return tags != null && tags.length > 0;
    }

    /**
     * Wraps each tag's toString() in brackets and follows every entry with ", ", e.g. one tag
     * gives "[...], "; Tag.toString() throws on an unknown tag type.
     */
    private String getTagString() {
        String s = "";
        if (tags != null && tags.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Tag t : tags) {
                sb.append("[").append(t.toString()).append("]").append(", ");
            }
            s = sb.toString();
        }
        return s;
    }

    public class CancelReason {
        public int type;
        public String content;

        public String toString() {
            return "[type=" + type + ", content=" + content + "]";
        }
    }

    /**
     * Maps 0, 1 and 2 to readable names and throws IllegalStateException for anything else.
     */
    public static String showPrivacy(int privacy) {

        String s = "";
        switch (privacy) {
            case NOT_OPEN:
                s = "not open";
                break;
            case FRIENDS_ONLY:
                s = "friends only";
                break;
            case OPEN:
                s = "open";
                break;
            default:
                throw new IllegalStateException("unknown privacy=" + privacy);
        }
        return s;
    }
}
