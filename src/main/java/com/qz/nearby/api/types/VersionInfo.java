/*
 * Holds version details: a numeric code, a name, a force flag, a url and a change list. The
 * constructor's clear() call sets the code to 0, the flag to false and every string to empty.
 */
package com.qz.nearby.api.types;

public class VersionInfo {
    public long versionCode;
    public String versionName;
    public boolean isforce;
    public String url;
    public String changelist;

    public VersionInfo() {
        clear();
    }

    public void clear() {
        versionCode = 0;
        versionName = "";
        isforce = false;
        changelist = "";
        url = "";
    }

    public String toString() {
        return "versionCode=\"" + versionCode + "\""
                + ", versionName=\"" + versionName + "\""
                + ", isforce=" + isforce
                + ", url=\"" + url + "\""
                + ", changelist=\"" + changelist + "\"";
    }
}
