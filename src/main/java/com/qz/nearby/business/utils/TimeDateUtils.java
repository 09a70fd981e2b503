/*
 * Converts between the server's timestamp text form and Date or epoch milliseconds, and builds
 * display strings for times. It formats relative distances such as seconds, minutes or days ago,
 * today, yesterday and tomorrow labels, and locale-dependent clock strings. Locale-sensitive
 * variants read the default Locale and localized words from the app's string resources. Parsing
 * helpers return null, 0 or the epoch instead of throwing when text does not match.
 */
package com.qz.nearby.business.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.qz.nearby.business.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeDateUtils {
    /**
     * Z renders an RFC 822 zone offset such as +0800, so the text carries its own zone when
     * parsed.
     */
    public static final String DATE_FORMAT_STYLE = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final String TAG = LogUtils.makeLogTag(TimeDateUtils.class);

    /**
     * One shared instance is used by the parse and format helpers below; getTimestamp clones it
     * before changing the time zone.
     */
    public static final SimpleDateFormat SERVER_DATA_FORMAT = new SimpleDateFormat(DATE_FORMAT_STYLE,
            Locale.getDefault());

    /**
     * A ParseException is swallowed, so text that does not match DATE_FORMAT_STYLE yields null.
     */
    public static Date parseTimestamp(String timestamp) {
        Date date = null;
        try {
            date = SERVER_DATA_FORMAT.parse(timestamp);
        } catch (ParseException e) {
        }
        return date;
    }

    public static String getLocalDateString(Date localDate) {
        return SERVER_DATA_FORMAT.format(localDate);
    }

    public static String getLocalDateString() {
        return SERVER_DATA_FORMAT.format(new Date());
    }

    public static String getLocalDateString(long time) {
        return SERVER_DATA_FORMAT.format(new Date(time));
    }

    /**
     * Falls back to defaultTimestamp both for null or empty text and for text that fails to parse.
     */
    public static long getLocalTimestamp(String timestamp, long defaultTimestamp) {
        long ret = defaultTimestamp;
        if (!TextUtils.isEmpty(timestamp)) {
            Date date = parseTimestamp(timestamp);
            if (null != date)
                ret = date.getTime();
        }
        return ret;
    }

    /**
     * @param format can be null
     * @param tz can be null
     * @return time timestamp
     */
    public static long getTimestamp(String dateString, String format, TimeZone tz) {
        long time = 0;
        if (TextUtils.isEmpty(dateString)) {
            LogUtils.LOGW(TAG, "getTimestamp() : date string is empty");
            return time;
        }
        SimpleDateFormat formater = null;
        if (TextUtils.isEmpty(format)) {
            formater = (SimpleDateFormat) SERVER_DATA_FORMAT.clone();
        } else {
            formater = new SimpleDateFormat(format);
        }
        if (null == tz) {
            tz = TimeZone.getDefault();
        }
        // With no format given, this changes the zone of a copy of SERVER_DATA_FORMAT only, so
        // the shared formatter keeps its own zone.
        formater.setTimeZone(tz);
        Date date = null;
        try {
            date = formater.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            LogUtils.LOGE(TAG, "getTimestamp() : parsing " + dateString + " error");
            return time;
        }
        time = date.getTime();
        LogUtils.LOGD(TAG, "getTimestamp() : parsing " + dateString + " to " + time);
        return time;
    }

    /**
     * Times on the current local day give the localized "today" word plus HH:mm, and any other day
     * gives MM-dd HH:mm with no year.
     */
    public static String dateStringAsToday(Context context, long time) {
        Date date = new Date(time);
        String dateString;
        if (DateUtils.isToday(time)) {
            String format = "HH:mm";
            DateFormat df = new SimpleDateFormat(format,
                    Locale.getDefault());
            dateString = context.getString(R.string.today) + " " + df.format(date);
        } else {
            String format = "MM-dd HH:mm";
            DateFormat df = new SimpleDateFormat(format,
                    Locale.getDefault());

            dateString = df.format(date);
        }
        return dateString;
    }

    /**
     * Non-positive times give the localized "unknown" word. For a country containing CN the month
     * and day words are inserted after M and d, otherwise the pattern is M-d, and both end in "
     * H:mm", for example 3-7 9:05.
     */
    public static String dateStringUtilDay(Context context, long time) {
        String ret = "";
        if (time <= 0) {
            LogUtils.LOGE(TAG, "dateStringUtilDay() : invalid time=" + time);
            ret = context.getString(R.string.unknown);
        } else {
            String format = "M-d";
            if (Locale.getDefault().getCountry().contains("CN")) {
                format = "M" + context.getString(R.string.month) + "d"
                        + context.getString(R.string.day);
            }
            format += " H:mm";
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            ret = formatter.format(new Date(time));
        }
        return ret;
    }

    /**
     * Returns a pattern string, not formatted text; twoDateDistance uses it for dates four weeks
     * or more in the past.
     */
    public static String dateFormatTemplate(Context context) {
        String format = "yyyy-MM-dd";
        if (Locale.getDefault().getCountry().contains("CN")) {
            format = "yyyy" + context.getString(R.string.year) + "MM"
                    + context.getString(R.string.month) + "dd"
                    + context.getString(R.string.day);
        }
        return format;
    }

    public static String getTimeInterval(Context context, long startTimes) {
        Date startDate = new Date(startTimes);
        Date nowDate = Calendar.getInstance().getTime();
        return twoDateDistance(context, startDate, nowDate);
    }

    @SuppressLint({
            "SimpleDateFormat", "DefaultLocale"
    })
    public static String twoDateDistance(Context context, Date startDate, Date endDate) {
        String distance = "";
        if (startDate == null || endDate == null) {
            return distance;
        }
        long timeLong = endDate.getTime() - startDate.getTime();
        if (timeLong < 60000) {
            LogUtils.LOGD(TAG, "twoDateDistance() : seconds=" + (timeLong / 1000));
            distance = context.getString(R.string.before_seconds, timeLong / 1000);
        } else if (timeLong < 3600000) {
            timeLong /= 1000;
            timeLong /= 60;
            LogUtils.LOGD(TAG, "twoDateDistance() : minutes=" + timeLong);
            distance = context.getString(R.string.before_minutes, timeLong);
        } else if (timeLong < 86400000) {
            timeLong /= 60;
            timeLong /= 60;
            timeLong /= 1000;
            LogUtils.LOGD(TAG, "twoDateDistance() : hour=" + timeLong);
            distance = context.getString(R.string.before_hours, timeLong);
        } else if (timeLong < 604800000) {
            timeLong /= 1000;
            timeLong /= 60;
            timeLong /= 60;
            timeLong /= 24;
            LogUtils.LOGD(TAG, "twoDateDistance() : day=" + timeLong);
            distance = context.getString(R.string.before_days, timeLong);
        } else if (timeLong < (24 * 60 * 60 * 7) * 1000L * 4) {
            timeLong /= 1000;
            timeLong /= 60;
            timeLong /= 60;
            timeLong /= 24;
            timeLong /= 7;
            LogUtils.LOGD(TAG, "twoDateDistance() : weeks=" + timeLong);
            distance = context.getString(R.string.before_week, timeLong);
        } else {
            SimpleDateFormat df = new SimpleDateFormat(dateFormatTemplate(context));
            distance = df.format(startDate);
        }

        return distance;
    }

    /*** general api **/
    public static String formatHumanFriendlyShortDate(
            Context context, long timestamp) {
        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        // Adding the zone offset turns UTC milliseconds into local wall-clock milliseconds, so
        // dividing by DAY_IN_MILLIS gives a local day number. For example, in UTC+8, 20:00 UTC is
        // 04:00 on the next local day, so it gets the next day number.
        long localTimestamp = timestamp + tz.getOffset(timestamp);
        now += tz.getOffset(now);
        long timestampOrd = localTimestamp / DateUtils.DAY_IN_MILLIS;
        long nowOrd = now / DateUtils.DAY_IN_MILLIS;

        if (timestampOrd == nowOrd)
            return context.getString(R.string.today);
        else if (timestampOrd == nowOrd - 1)
            return context.getString(R.string.yesterday);
        else if (timestampOrd == nowOrd + 1)
            return context.getString(R.string.tomorrow);
        else
            return formatShortDate(context, new Date(timestamp));
    }

    /**
     * Uses a start equal to the end, so formatDateRange renders a single date; the flags give an
     * abbreviated month and day with no year in the default zone.
     */
    public static String formatShortDate(Context context, Date date) {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        int flags = DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_NO_YEAR;
        String tz = TimeZone.getDefault().getID();
        return DateUtils.formatDateRange(context, formatter, date.getTime(),
                date.getTime(), flags, tz)
                .toString();
    }

    /**
     * @param context not-null
     * @param hour [0, 23]
     */
    public static String formatTime(Context context, int hour, int minute) {
        String time;

        LogUtils.LOGD(TAG, "formatTime() : " + hour + ", " + minute);
        if (!Locale.getDefault().equals(Locale.CHINA)) {
            time = String.format("%d:%02d", hour, minute);
        } else if (hour >= 0 && hour <= 5) {
            time = String.format("%s%02d:%02d", context.getString(R.string.dawn), hour, minute);
        } else if (hour >= 6 && hour <= 11) {
            time = String.format("%s%02d:%02d", context.getString(R.string.morning), hour, minute);
        } else if (hour == 12) {
            time = String.format("%s%02d:%02d", context.getString(R.string.noon), hour, minute);
        } else if (hour >= 13 && hour <= 17) {
            time = String.format("%s%02d:%02d", context.getString(R.string.afternoon),
                    hour - 12, minute);
        } else if (hour >= 18 && hour <= 23) {
            time = String.format("%s%02d:%02d", context.getString(R.string.night), hour - 12,
                    minute);
        } else {
            throw new IllegalStateException("not handle hour=" + hour);
        }
        return time;
    }

    /**
     * @return true if checktime <= nowTime
     */
    public static boolean expired(long checktime, long nowTime) {
        return (checktime <= nowTime);
    }

    /**
     * @return true if nowTime's month and day come after checktime's
     */
    public static boolean expired(Date checktime, Date nowTime) {
        Calendar cex = Calendar.getInstance();
        cex.setTime(checktime);
        int exMonth = cex.get(Calendar.MONTH);
        int exDay = cex.get(Calendar.DATE);

        cex.setTime(nowTime);
        int month = cex.get(Calendar.MONTH);
        int day = cex.get(Calendar.DATE);

        return ((month > exMonth) || ((month == exMonth) && (day > exDay)));
    }

    /**
     * Parsed HH:mm values fall on Jan 1, 1970 in the default zone; text that does not parse
     * becomes new Date(0).
     */
    public static Date parseDate(String value) {
        Date time;
        SimpleDateFormat inputParser = new SimpleDateFormat("HH:mm", Locale.CHINA);
        try {
            time = inputParser.parse(value);
        } catch (ParseException e) {
            time = new Date(0);
        }
        return time;
    }

    /**
     * formats the date as hour and minutes
     * 
     * @return formated date string
     */
    public static String getHourAndMinutes(Date date) {
        String format = "HH:mm";
        DateFormat df = new SimpleDateFormat(format,
                Locale.getDefault());
        return df.format(date);
    }
}
