/*
 * Holds one push message: an action string, an integer category, and a nested Content. Content
 * carries the pubsub and user ids, the display and publisher names, the avatar, and the message
 * text. Each level has its own toString for logging.
 */
package com.qz.nearby.business.data;

public class PushContent {
    public String action;
    public int category;
    public Content content;

    public class Content {
        public long pubsubid;
        public long userid;
        public String displayName;
        public String publisher;
        public String avatar;
        public String message;

        @Override
        public String toString() {
            return "[pubsubid=" + pubsubid + ", userid=" + userid
                    + ", displayName=\"" + displayName + "\", publisher=\""
                    + publisher + "\", avatar=\"" + avatar + "\", message=\""
                    + message + "\"]";
        }
    }

    @Override
    public String toString() {
        return "action=\"" + action + "\", category=" + category
                + ", content=" + content;
    }
}
