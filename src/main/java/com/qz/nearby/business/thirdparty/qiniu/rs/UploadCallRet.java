package com.qz.nearby.business.thirdparty.qiniu.rs;

import com.google.gson.JsonParser;

/**
 * A successful upload; the answer is {"key":"<key>"}, the key the file is stored under.
 */
public class UploadCallRet extends CallRet {
    private final String mKey;

    public UploadCallRet(int statusCode, String response) {
        super(statusCode, response);
        mKey = JsonParser.parseString(response).getAsJsonObject().get("key").getAsString();
    }

    public String getKey() {
        return mKey;
    }
}
