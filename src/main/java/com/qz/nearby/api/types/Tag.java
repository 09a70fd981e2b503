/*
 * Holds a tag with a name, a path and a type code, plus its local id, reference count and hot
 * flag. clear(), run by the constructor, makes a geo tag with empty strings and zero counts.
 * clone() copies all six fields into a fresh or given Tag and returns it.
 */
package com.qz.nearby.api.types;

public class Tag {

    public final static String PATH_SEPERATOR = "/";
    public final static int TAG_TYPE_GEO = 0;
    public final static int TAG_TYPE_CUSTOM = 1;
    public final static int TAG_TYPE_UNKNOWN = -1;

    // geo tag max level: country > province > city > district
    // TODO: should put in GeoTag :)
    public final static int MAX_GEO_TAG_LEVEL = 3;

    public long localDatabaseId;
    public String name;
    public String path;
    public int tagType;
    public int refCount;
    public boolean hot;

    public Tag() {
        clear();
    }

    public void clear() {
        name = "";
        path = "";
        tagType = TAG_TYPE_GEO;
        refCount = 0;
        hot = false;
        localDatabaseId = 0;
    }

    public Tag clone() {
        return clone(new Tag());
    }

    public Tag clone(Tag u) {
        u.localDatabaseId = localDatabaseId;
        u.name = name;
        u.path = path;
        u.tagType = tagType;
        u.refCount = refCount;
        u.hot = hot;
        return u;
    }

    /**
     * True for tagType 0, which clear() sets by default.
     */
    public boolean isGeo() {
        return tagType == TAG_TYPE_GEO;
    }

    /**
     * Throws IllegalStateException through showType() when tagType is anything but TAG_TYPE_GEO or
     * TAG_TYPE_CUSTOM, including TAG_TYPE_UNKNOWN (-1); Pubsub.toString() passes that exception
     * on.
     */
    public String toString() {
        String s = "";
        s += "local database id=" + localDatabaseId;
        s += ", name=\"" + name + "\"";
        s += ", path=\"" + path + "\"";
        s += ", type=\"" + showType(tagType) + "\"";
        s += ", refCount=" + refCount;
        s += ", hot=" + hot;
        return s;
    }

    private static String showType(int type) {
        String s = "";
        switch (type) {
            case TAG_TYPE_GEO:
                s = "geo type";
                break;
            case TAG_TYPE_CUSTOM:
                s = "custom type";
                break;
            default:
                throw new IllegalStateException("unknown tag type=" + type);
        }
        return s;
    }
}
