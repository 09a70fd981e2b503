package com.qz.nearby.business.provider;

/**
 * Data rows of the geo mimetype: a pubsub's source and dest places (data2 holds "source" or
 * "dest"; see DbUtils.toValues(Geo, String)).
 */
public class DataRowHandlerForGeo extends DataRowHandler {

    public DataRowHandlerForGeo(NearbyDatabaseHelper dbHelper) {
        super(dbHelper);
    }
}
