/*
 * Plain record linking a pubsub id to a user id with an integer status; every id starts at -1.
 */
package com.qz.nearby.business.data;

public class PubsubUserRelationship {
    public long id = -1;
    public long pubsubId = -1;
    public long userId = -1;
    public int status = 0;

    @Override
    public String toString() {
        return "pubsubId=" + pubsubId + ", userId=" + userId + ", status="
                + status;
    }
}
