package com.qz.nearby.business.thirdparty.qiniu.rs;

/**
 * Progress and outcome of one {@link com.qz.nearby.business.thirdparty.qiniu.Qiniu} upload.
 */
public abstract class CallBack {
    /** current of total bytes of the file sent so far. */
    public abstract void onProcess(long current, long total);

    public abstract void onSuccess(UploadCallRet ret);

    public abstract void onFailure(CallRet ret);
}
