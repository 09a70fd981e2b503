/*
 * Represents a user: display text, avatar and cover images, employer list and contact Profile,
 * with local-store fields and state flags. Both constructors run clear() first. json() writes only
 * displayName, avatar, cover, description and the exposed Profile fields. clone() copies identity
 * and display fields and non-empty contact details into a new or given User; Pubsub.clone() uses
 * it for the publisher.
 */
package com.qz.nearby.api.types;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class User extends SafePost {

    public long localDatabaseId;

    @Expose
    public String displayName;
    @Expose
    public String avatar;
    @Expose
    public String cover;
    @Expose
    public String description;
    public boolean verified;
    public String createdAt;
    @Expose
    public Profile profile;
    public String[] employer;
    public boolean isStale;
    public boolean queryPending;

    // dirty for avatar url or cover image
    public int dirty;
    // Flag if user avatar or cover image been edited
    public int imageDirty;

    public int pubsubStatus;

    public User() {
        clear();
    }

    public User(String avatar, boolean verified, String desp, String displayName) {
        clear();
        this.avatar = avatar;
        this.verified = verified;
        this.description = desp;
        this.displayName = displayName;
    }

    /**
     * isStale starts true and employer starts as an empty array; the old Profile object is
     * replaced, not cleared.
     */
    public void clear() {
        id = 0;
        localDatabaseId = -1;
        avatar = "";
        verified = false;
        description = "";
        displayName = "";
        createdAt = "";
        profile = new Profile();
        isStale = true;
        queryPending = false;
        cover = "";
        dirty = 0;
        imageDirty = 0;
        pubsubStatus = 0;
        employer = new String[0];
    }

    /**
     * Reads employer.length, so employer must be non-null here; clone() passes null through when
     * this User's employer is null.
     */
    public String toString() {
        return "id=" + localDatabaseId
                + ", server id=\"" + id + "\""
                + ", avatar=\"" + avatar + "\""
                + ", cover=\"" + cover + "\""
                + ", createdAt=\"" +createdAt + "\""
                + ", verified=" + verified
                + ", description=\"" + description + "\""
                + ", displayName=\"" + displayName + "\""
                + ", dirty=" + dirty
                + ", imageDirty=" + imageDirty
                + ", employer size=" + employer.length
                + ", profile={" + profile + "}";
    }

    public String json() {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(this);
    }

    /**
     * Returns only the first employer, or "" when the array is null or empty.
     */
    public String getEmployerString(){
        return (employer != null && employer.length > 0) ? employer[0] : "";
    }

    public User clone() {
        return clone(new User());
    }

    /**
     * Leaves u's isStale, queryPending, dirty, imageDirty and pubsubStatus as they were.
     */
    public User clone(User u) {
        u.id = id;
        u.localDatabaseId = localDatabaseId;
        u.displayName = displayName;
        u.avatar = avatar;
        u.cover = cover;
        u.description = description;
        u.verified = verified;
        u.createdAt = createdAt;
        // Builds a new array of the same String references, so later changes to this array don't
        // show in u.
        if (employer != null) {
            u.employer = new String[employer.length];
            for (int i = 0; i < employer.length; ++i) {
                u.employer[i] = employer[i];
            }
        } else {
            u.employer = null;
        }
        // Writes into u.profile, which must already exist; when this profile is null or empty, u
        // keeps its own profile, and profile ids are never copied.
        if (profile != null && !profile.isEmpty()) {
            u.profile.mobilephone = profile.mobilephone;
            u.profile.telephone = profile.telephone;
            u.profile.weibo = profile.weibo;
            u.profile.qq = profile.qq;
            u.profile.weixin = profile.weixin;
            u.profile.email = profile.email;
            u.profile.url = profile.url;
        }
        return u;
    }
}
