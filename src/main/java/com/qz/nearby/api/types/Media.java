/*
 * Plain record of a media entry's id, owning pubsub id, local and key strings and dirty flag;
 * toString() prints each field.
 */
package com.qz.nearby.api.types;

public class Media {
    public long id;
    public long pubsubId;
    public String local;
    public String key;
    public int dirty;

    public String toString() {
        String s = "";
        s += "id=" + id;
        s += ", pubsub id=" + pubsubId;
        s += ", local=" + local;
        s += ", key=" + key;
        s += ", dirty=" + dirty;
        return s;
    }
}
