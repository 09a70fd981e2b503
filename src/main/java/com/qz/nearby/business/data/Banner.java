/*
 * Plain data holder for a banner: a local image id that defaults to -1, an image URL, a link URL
 * that defaults to a fixed address, and a description.
 */
package com.qz.nearby.business.data;

public class Banner {
    private static final String BANNR_DEFAULT = "http://203.0.113.10/wordpress/2015/07/24/hello-world/";
    public int localImage = -1;
    public String imageUrl = "";
    public String url = BANNR_DEFAULT;
    public String description = "";

    @Override
    public String toString() {
        return "[imageUrl=" + imageUrl + ", url=\"" + url + "\", description=\"" + description + "]";
    }
}
