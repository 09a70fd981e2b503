/*
 * Packs the extra fields of a composed post (money, expiry, worker count, contact, memo, category,
 * employee id and an encrypted hongbao) into JSON wrapped between two "&$" markers, which are
 * appended to a summary text, and reads them back. buildExtra writes only the @Expose fields,
 * using a fixed date pattern. isValid, parseSummary and createExtra find the markers to split the
 * plain text from the JSON, and buildShareSummary joins both into one localised line. setHongbao
 * and validate keep the hongbao number and password in memory only; the serialized field holds
 * them encrypted under the password.
 */
package com.qz.nearby.business.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;

import java.lang.reflect.Type;
import java.util.Date;

public class ComposeExtra {
    private static final String TAG = LogUtils.makeLogTag(ComposeExtra.class);
    /**
     * Shared fallback returned by createExtra whenever a summary carries no readable extra, so
     * every such caller gets this same instance.
     */
    public static ComposeExtra EMPTY = ComposeExtra.empty();
    
    public class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc,
                JsonSerializationContext context) {
            return new JsonPrimitive(TimeDateUtils.getLocalDateString(src));
        }
    }

    public class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            return TimeDateUtils.parseTimestamp(json.getAsJsonPrimitive()
                    .getAsString());
        }
    }

    /**
     * Marker written before and after the JSON; the plain text of a summary must not contain it,
     * or parseSummary would cut the text short.
     */
    public static final String COMPOSE_EXTRA_FLAG = "&$";
    public static final String COMPOSE_EXTRA_HONGBAO_FLAG = ",";

    @Expose
    public int money = 0;
    @Expose
    public Date expired = new Date(0L);
    @Expose
    public int workerNumbers = 1;
    public static final String WORKER_NUMBERS = "worker_numbers";
    @Expose
    public String contact = "";
    public static final String CONTACT = "contact";
    @Expose
    public String contactAddress = "";
    public static final String CONTACT_ADDRESS = "contact_address";
    public static final String HONGBAO_PWD = "hongbao_pwd";
    public static final String MEMO = "memo";
    @Expose
    public String memo = "";
    public static final String MONEY = "money";
    @Expose
    public int category = 1;
    @Expose
    public String employeeid = "";
    @Expose
    private String hongbao;
    private String hongbaoNumber = "";
    private String hongbaoPwd = "";

    /**
     * Encrypts "number,password" with the password as key; for example ("123", "abc") stores the
     * encryption of "123,abc" under "abc". The number must not contain a comma, since validate
     * splits at the first one.
     */
    public void setHongbao(String number, String pwd) {
        hongbaoNumber = number;
        hongbaoPwd = pwd;
        hongbao = Utils.encrypt(number + COMPOSE_EXTRA_HONGBAO_FLAG + pwd, pwd);
    }

    public void clearHongbao() {
        hongbaoNumber = hongbaoPwd = hongbao = "";
    }

    public String getHongbao() {
        return hongbao;
    }

    public String getHongbaoNumber() {
        return hongbaoNumber;
    }

    public String getHongbaoPassword() {
        return hongbaoPwd;
    }

    public static ComposeExtra empty() {
        ComposeExtra empty = new ComposeExtra();
        empty.expired = new Date(0L);
        return empty;
    }

    @Override
    public String toString() {
        return "money=" + money + "\", expired=" + expired.getTime()
                + ", workerNumbers=\"" + workerNumbers + "\" contact=\""
                + contact + "\"" + contactAddress + ", category=" + category
                + ", memo=\"" + memo + ", employee id=\"" + employeeid
                + "\", hongbao=" + hongbao;
    }

    /**
     * The same date pattern is used by createExtra, so an expiry written here parses back there.
     */
    private String json() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        return gson.toJson(this);
    }

    /**
     * Result looks like "&${...json...}&$" and is meant to follow the plain summary text.
     */
    public String buildExtra() {
        return COMPOSE_EXTRA_FLAG + json() + COMPOSE_EXTRA_FLAG;
    }

    /**
     * The plain text comes from parseSummary and the values from createExtra, so a summary without
     * markers still yields a line built from EMPTY's defaults, with an expiry of epoch 0.
     */
    public static String buildShareSummary(Context c, String summary) {
        ComposeExtra extra = createExtra(summary);
        String originSummary = parseSummary(summary);
        String result = originSummary +
                ".    " +
                c.getString(R.string.money) + ": " + extra.money +
                c.getString(R.string.moneyunit) + "; " +
                c.getString(R.string.hongbao) + ": " + Utils.emptyIfNull(extra.hongbao) + "; " +
                c.getString(R.string.contact) + ": " + extra.contact + "; " +
                c.getString(R.string.contact_address) + ": " +
                extra.contactAddress + "; " +
                c.getString(R.string.expired_is,
                        TimeDateUtils.dateStringUtilDay(c,
                                extra.expired.getTime()));
        return result;
    }

    /**
     * Both marker positions must be above zero and distinct, so a text that begins with the
     * marker, or holds it only once, is rejected and logged.
     */
    public static boolean isValid(String summary) {
        boolean result = false;
        int start = summary.indexOf(COMPOSE_EXTRA_FLAG);
        int end = summary.lastIndexOf(COMPOSE_EXTRA_FLAG);
        if (start > 0 && end > 0) {
            if (start == end) {
                LogUtils.LOGW(TAG, "invalid summary=\"" + summary + "\"");
            } else if (start > end) {
                LogUtils.LOGW(TAG, "invalid summary=\"" + summary + "\"");
            } else {
                result = true;
            }
        } else {
            LogUtils.LOGW(TAG, "invalid summary=\"" + summary + "\"");
        }
        return result;
    }

    /**
     * For "Help me&${...}&$" this returns "Help me"; an invalid summary is returned whole.
     */
    public static String parseSummary(String summary) {
        String result;
        if (!isValid(summary)) {
            result = summary;
        } else {
            int start = summary.indexOf(COMPOSE_EXTRA_FLAG);
            result = summary.substring(0, start);
        }
        return result;
    }

    /**
     * The JSON is taken between the first and last marker, so the marker may also appear inside
     * the JSON. Unlike json(), this builder reads every field, but the stored text only has the
     * exposed ones, so the hongbao number and password stay empty here.
     */
    public static ComposeExtra createExtra(String summary) {
        ComposeExtra result;
        if (!isValid(summary)) {
            result = ComposeExtra.EMPTY;
        } else {
            int start = summary.indexOf(COMPOSE_EXTRA_FLAG);
            int end = summary.lastIndexOf(COMPOSE_EXTRA_FLAG);
            String json = summary.substring(
                    start + COMPOSE_EXTRA_FLAG.length(), end);
            Gson gson = new GsonBuilder().setDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ").create();
            try {
                result = gson.fromJson(json, ComposeExtra.class);
            } catch (JsonParseException e) {
                LogUtils.LOGW(TAG, "invalid summary=\"" + summary + "\"");
                result = ComposeExtra.EMPTY;
            }
            LogUtils.LOGD(TAG, "createExtra() : " + result);
        }
        return result;
    }

    /**
     * Decrypts the stored hongbao with the given password and succeeds only if the text after the
     * first comma equals that password. Only on success are the plain number and password filled
     * in; a failed decrypt or a missing comma returns false.
     */
    public boolean validate(String pwd) {
        String content = Utils.decrypt(hongbao, pwd);
        LogUtils.LOGD(TAG, "content decrypted=" + !TextUtils.isEmpty(content));
        if (TextUtils.isEmpty(content)
                || !content.contains(COMPOSE_EXTRA_HONGBAO_FLAG)) {
            return false;
        }
        // The limit of 2 keeps any later commas inside the password part; with "123,abc" and "abc"
        // this yields number "123".
        String[] entry = content.split(COMPOSE_EXTRA_HONGBAO_FLAG, 2);
        boolean success = TextUtils.equals(pwd, entry[1]);
        if (success) {
            hongbaoNumber = entry[0];
            hongbaoPwd = entry[1];
        }
        return success;
    }
}
