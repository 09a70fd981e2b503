/*
 * Holds a user's contact details. clear(), run by the constructor, sets both ids to 0 and every
 * contact field to an empty string. User embeds one Profile and copies its contact fields when
 * cloning.
 */
package com.qz.nearby.api.types;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

public class Profile {

    public long id;
    public long userId;

    @Expose
    public String mobilephone;
    @Expose
    public String telephone;
    @Expose
    public String weixin;
    @Expose
    public String qq;
    @Expose
    public String weibo;
    @Expose
    public String email;
    @Expose
    public String url;

    public Profile() {
        clear();
    }

    public void clear() {
       id = 0;
       userId = 0;
       mobilephone = "";
       telephone = "";
       weixin = "";
       qq = "";
       weibo = "";
       email = "";
       url = "";
    }

    /**
     * True only when all seven contact fields are null or empty per TextUtils.isEmpty; id and
     * userId are ignored. User.clone() skips the copy when this returns true.
     */
    public boolean isEmpty() {
        return (TextUtils.isEmpty(this.mobilephone)
                && TextUtils.isEmpty(this.telephone)
                && TextUtils.isEmpty(this.weixin)
                && TextUtils.isEmpty(this.qq)
                && TextUtils.isEmpty(this.weibo)
                && TextUtils.isEmpty(this.url)
                && TextUtils.isEmpty(this.email));
    }

    public String toString() {
        return "id=\"" + id + ", local user id="+ userId
                + "\", mobilephone=\"" + mobilephone + "\""
                + ", telephone=\"" + telephone +"\""
                + " weixin=\"" + weixin + "\""
                + " qq=\"" + qq + "\""
                + ", weibo=\"" + weibo + "\""
                + " email=\"" + email + "\""
                + " url=\"" + url + "\"";
    }

}
