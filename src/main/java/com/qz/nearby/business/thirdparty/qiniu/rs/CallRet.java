package com.qz.nearby.business.thirdparty.qiniu.rs;

/**
 * Outcome of an upload: the HTTP status and body of the answer, or the exception that stopped
 * the upload.
 */
public class CallRet {
    protected final int mStatusCode;
    protected final String mResponse;
    private final Exception mException;

    public CallRet(int statusCode, String response) {
        mStatusCode = statusCode;
        mResponse = response;
        mException = null;
    }

    public CallRet(Exception exception) {
        mStatusCode = 0;
        mResponse = null;
        mException = exception;
    }

    @Override
    public String toString() {
        if (mException != null) {
            return String.valueOf(mException);
        }
        return "status=" + mStatusCode + ", response=" + mResponse;
    }
}
