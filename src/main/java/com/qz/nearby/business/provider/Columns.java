package com.qz.nearby.business.provider;

import android.net.Uri;

/**
 * Content URIs of {@link NearbyProvider}. Each path is one the provider's UriMatcher knows; the
 * columns themselves are the table columns of NearbyDatabaseHelper.
 */
public final class Columns {
    private Columns() {
    }

    public interface NearbyColumns {
        /** Authority of the provider; notifications and call() go to this URI. */
        Uri AUTHORITY_URI = Uri.parse("content://com.qz.nearby.business");
    }

    public interface PubsubColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "pubsub");
    }

    public interface CommentColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "comments");
    }

    public interface MediaColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "media");
    }

    public interface UserColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "user");
    }

    public interface ProfileColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "profile");
    }

    public interface TagsColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "tags");
    }

    /** Tags joined with their lookup keys; a path segment after it filters by name. */
    public interface TagsLookupColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "tags_lookup");
    }

    public interface PubsubTagRelationShipColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI,
                "pubsub_tag_relationship");
    }

    /** Written into the relationship table, read through the pubsub_user view. */
    public interface PubsubUserRelationshipColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI,
                "pubsub_user_relationship");
    }

    public interface DataColumns {
        Uri CONTENT_URI = Uri.withAppendedPath(NearbyColumns.AUTHORITY_URI, "data");
    }
}
