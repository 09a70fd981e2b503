/*
 * Describes one supermarket: identity, contact, location, opening hours, tags, user comments and
 * rating, with non-null defaults for every field. canOrder decides from the opening-time text and
 * the current clock whether an order can be placed now.
 */
package com.qz.nearby.business.data;

import android.text.TextUtils;

import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TimeDateUtils;

import java.util.Calendar;
import java.util.Date;

public class SuperMarket {
    public static final String TAG = LogUtils.makeLogTag(SuperMarket.class);
    public String id = "";
    public String name = "";
    public String logo = "";
    public String contact = "";
    public String description = "";
    public String url = "";
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public String address = "";
    public String openingtime = "";
    public String qqGroup = "";
    public String anlaibangAccount = "";
    public String status = "";
    public String activity = "";
    public String[] imageUrls = new String[0];
    public String[] tags = new String[0];
    public String[] userComments = new String[0];
    /**
     * Defaults used when the source data gives no value: a delivery speed of 15, a rate of 5 and
     * product version 1.
     */
    public int averageDeliverSpeed = 15;
    public double rate = 5;
    public int productVersion = 1;
    
    public static SuperMarket empty() {
        SuperMarket empty = new SuperMarket();
        return empty;
    }
    
    
    @Override
    public String toString() {
        return "[id=" + id + ", name=\"" + name
                + "\", description=\"" + description
                + "\" contact=\"" + contact
                + "\", address=\"" + address
                + "\", average deliver speed=" + averageDeliverSpeed
                + ", rate=" + rate
                + ", productVersion=" + productVersion
                + ", openingtime=\"" + openingtime
                + "\", tags=[" + TextUtils.join(",", tags)
                + "], comments=[" + TextUtils.join(",", userComments)
                + "]]";
    }
    
    /**
     * openingtime must look like "HH:mm-HH:mm". An empty or malformed value logs an error and
     * returns false. Both ends are compared strictly, so the exact boundary times are outside the
     * window.
     */
    public boolean canOrder() {
        boolean result = false;
        if (TextUtils.isEmpty(openingtime)) {
            LogUtils.LOGE(TAG, "opening time not found");
        } else {
            String[] time = openingtime.split("-");
            if (time == null || time.length != 2) {
                LogUtils.LOGE(TAG, "parsing opening time failed");
            } else {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                // The current time is reduced to hours and minutes and parsed the same way as the
                // bounds, so all three Dates compare on time of day alone.
                Date date = TimeDateUtils.parseDate(hour + ":" + minute);
                String[] start = time[0].split(":");
                int startHour = Integer.valueOf(start[0]);
                // Ordering opens one hour before the listed start: with "08:30-21:00" the window
                // starts at 7:30, so 7:45 is accepted.
                Date startTime = TimeDateUtils.parseDate((startHour - 1) + ":" + start[1]);
                Date endTime = TimeDateUtils.parseDate(time[1]);
                result = (startTime.before(date) && endTime.after(date));
            }
        }
        return result;
    }
}
