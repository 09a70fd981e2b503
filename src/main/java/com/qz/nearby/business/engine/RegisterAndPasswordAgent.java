/*
 * Drives the two-step register and find-password flows against the shared
 * NearbyApplication.sClient, running every request in an AsyncTask and reporting back through
 * OnActionDoneListener on the main thread. The public methods all go through startAction(), which
 * shows a toast when the network is down and otherwise runs a NetworkActionTask with an action
 * code and one string parameter. The init actions return a captcha key and a cookie; onPostExecute
 * stores both and chains a captcha download, and later steps send the stored cookie. Errors are
 * shown through ErrorHandler, and the listener is called only on the success path.
 */
package com.qz.nearby.business.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.qz.nearby.api.exceptions.NearbyException;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

import java.io.InputStream;

import org.scribe.exceptions.OAuthConnectionException;

public class RegisterAndPasswordAgent {
    private static final String TAG = LogUtils.makeLogTag(RegisterAndPasswordAgent.class);

    // action
    private static final int ACTION_GET_CAPTCHA = 1;
    private static final int ACTION_REFRESH_CAPTCHA = 2;
    private static final int ACTION_CHECK_ACCOUNT_EXIST = 3;
    public static final int ACTION_RESEND_SMS = 4;
    /**
     * Codes 11 and 21 start a flow, and 12/13 and 22/23 are its two steps; the step codes are
     * public because onAction reports them to the listener.
     */
    private static final int ACTION_FIND_PASSWORD = 11;
    public static final int ACTION_FIND_PASSWORD_STEP_ONE = 12;
    public static final int ACTION_FIND_PASSWORD_STEP_TWO = 13;
    private static final int ACTION_REGISTER = 21;
    public static final int ACTION_REGISTER_STEP_ONE = 22;
    public static final int ACTION_REGISTER_STEP_TWO = 23;
    
    // return value
    private static final int RETURN_FAILED = 0;
    private static final int RETURN_OK = 1;
    
    private Context mContext;
    /**
     * Session cookie from the init response or setCookie(); it is sent with the step and resend
     * requests.
     */
    private String mCookie;
    /**
     * Key from the init response, used to fetch and refresh the captcha image.
     */
    private String mCaptchaKey;
    
    public RegisterAndPasswordAgent(Context context) {
        mContext = context;
    }
    
    /**
     * Called from onPostExecute, so on the main thread.
     */
    public interface OnActionDoneListener {
        void onAction(int action);
        void onCaptcha(Bitmap captcha);
        void onAccountExisted(boolean existed);
    }
    private OnActionDoneListener mListener;
    
    /**
     * One request: the action code and a single string argument, which is null for resend and
     * empty for the init actions.
     */
    private class Action {
        int action;
        String param;
    }
    
    /**
     * Carries the outcome from the background thread to onPostExecute.
     */
    private class Result {
        int action = 0;
        Object result = null;
        int returnStatus = RETURN_FAILED;
        ServiceError error = new ServiceError();
        
        public Result() {
            
        }
    }
    
    private class NetworkActionTask extends AsyncTask<Action, Integer, Result> {
        @Override
        protected Result doInBackground(Action... params) {
            Result ret = new Result();
            Action action = params[0];
            
            ret.action = action.action;
            // Assume success up front; each catch below sets the status back to failed.
            ret.returnStatus = RETURN_OK;
            
            try {
                switch (action.action) {
                case ACTION_GET_CAPTCHA:
                {
                    // false fetches the captcha for this key; the refresh action passes true for
                    // the same key.
                    InputStream is = NearbyApplication.sClient.getCaptcha(action.param, false);
                    // The image is read into a byte array in the background, and decoding happens
                    // later in onPostExecute.
                    ret.result = Utils.inputStreamToByte(is);
                    break;
                }
                
                case ACTION_REFRESH_CAPTCHA:
                {
                    InputStream is = NearbyApplication.sClient.getCaptcha(action.param, true);
                    ret.result = Utils.inputStreamToByte(is);
                    break;
                }
                
                case ACTION_FIND_PASSWORD:
                {
                    // Expected to return a String[] of captcha key and cookie, which onPostExecute
                    // casts and stores.
                    ret.result = NearbyApplication.sClient.findPasswordInit();
                    break;
                }
                
                case ACTION_REGISTER:
                {
                    ret.result = NearbyApplication.sClient.registerInit();
                    break;
                }
                
                case ACTION_FIND_PASSWORD_STEP_ONE:
                {
                    // Without a cookie from the init step no request is sent; -1 stands in as a
                    // non-zero result, so onPostExecute treats it as a failed step.
                    if (TextUtils.isEmpty(mCookie)) {
                        LogUtils.LOGE(TAG, "no cookie");
                        ret.result = -1;
                    } else {
                        ret.result = NearbyApplication.sClient.findPassword(1, action.param, mCookie);
                    }
                    break;
                }
                
                case ACTION_FIND_PASSWORD_STEP_TWO:
                {
                    if (TextUtils.isEmpty(mCookie)) {
                        LogUtils.LOGE(TAG, "no cookie");
                        ret.result = -1;
                    } else {
                        ret.result = NearbyApplication.sClient.findPassword(2, action.param, mCookie);
                    }
                    break;
                }
                
                case ACTION_REGISTER_STEP_ONE:
                {
                    if (TextUtils.isEmpty(mCookie)) {
                        LogUtils.LOGE(TAG, "no cookie");
                        ret.result = -1;
                    } else {
                        ret.result = NearbyApplication.sClient.register(1, action.param, mCookie);
                    }
                    break;
                }
                
                case ACTION_REGISTER_STEP_TWO:
                {
                    ret.result = NearbyApplication.sClient.register(2, action.param, mCookie);
                    break;
                }
                
                case ACTION_CHECK_ACCOUNT_EXIST:
                {
                    ret.result = NearbyApplication.sClient.checkAccountExist(action.param);
                    break;
                }
                
                case ACTION_RESEND_SMS:
                {
                    ret.result = NearbyApplication.sClient.postResendSms(mCookie);
                    break;
                }
                
                default:
                {
                    // An unknown code throws inside the try, so the catch below turns it into code
                    // 9000004 rather than letting it escape.
                    throw new IllegalStateException("unknown action=" + action);
                }
                }
            } catch (NearbyException e) {
                e.printStackTrace();
                ret.returnStatus = RETURN_FAILED;
                // The exception's HTTP code, service code and texts replace the empty default
                // error.
                ret.error = ServiceError.createFromException(e);
            } catch (OAuthConnectionException e) {
                e.printStackTrace();
                ret.returnStatus = RETURN_FAILED;
                // The same code that BaseAgent's network check records.
                ret.error.nearbyCode = 9000001;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                ret.returnStatus = RETURN_FAILED;
                ret.error.nearbyCode = 9000004;
            }
            return ret;
        }
        
        @Override
        protected void onPostExecute(final Result result) {
            // Failed requests show their error through ErrorHandler and never reach the listener.
            if (result.returnStatus != RETURN_OK) {
                ErrorHandler.showError(mContext, result.error);
            } else if (result.result == null) {
                LogUtils.LOGE(TAG, "result.result is null");
                Toast.makeText(mContext, R.string.error_no_result, Toast.LENGTH_LONG).show();
            } else {
                
                switch (result.action) {
                case ACTION_GET_CAPTCHA:
                case ACTION_REFRESH_CAPTCHA:
                {
                    byte[] img = (byte[]) result.result;
                    // Empty image data or a failed decode is only logged, and the listener gets no
                    // captcha.
                    if (img == null || img.length <= 0) {
                        LogUtils.LOGE(TAG, "invalid captcha image");
                        break;
                    }
                    Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length, null);
                    if (bmp == null || bmp.getByteCount() <= 0) {
                        LogUtils.LOGE(TAG, "decode captcha image failed");
                    } else {
                        if (mListener != null) {
                            mListener.onCaptcha(bmp);
                        }
                    }
                    break;
                }
                
                case ACTION_FIND_PASSWORD:
                case ACTION_REGISTER:
                {
                    // The init result must be a String[]; it is stored, then a second task fetches
                    // the captcha with the new key.
                    setCookieAndCaptchaKey((String[])result.result);
                    startAction(ACTION_GET_CAPTCHA, mCaptchaKey);
                    break;
                }
                
                case ACTION_FIND_PASSWORD_STEP_ONE:
                {
                    // Step results are Integers where 0 means success; a failed find-password step
                    // is only logged, while the register steps below also show a toast.
                    int ret = (Integer)result.result;
                    LogUtils.LOGD(TAG, "find password step one, ret=" + ret);
                    if (ret == 0) {
                        if (mListener != null) {
                            mListener.onAction(ACTION_FIND_PASSWORD_STEP_ONE);
                        }
                    }
                    break;
                }
                
                case ACTION_FIND_PASSWORD_STEP_TWO:
                {
                    int ret = (Integer)result.result;
                    LogUtils.LOGD(TAG, "find password step two, ret=" + ret);
                    if (ret == 0) {
                        if (mListener != null) {
                            mListener.onAction(ACTION_FIND_PASSWORD_STEP_TWO);
                        }
                    }
                    break;
                }
                
                case ACTION_REGISTER_STEP_ONE:
                {
                    int ret = (Integer)result.result;
                    LogUtils.LOGD(TAG, "register step one, ret=" + ret);
                    if (ret == 0) {
                        if (mListener != null) {
                            mListener.onAction(ACTION_REGISTER_STEP_ONE);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.register_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                
                case ACTION_REGISTER_STEP_TWO:
                {
                    int ret = (Integer)result.result;
                    LogUtils.LOGD(TAG, "register step two, ret=" + ret);
                    if (ret == 0) {
                        if (mListener != null) {
                            mListener.onAction(ACTION_REGISTER_STEP_TWO);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.register_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                
                case ACTION_CHECK_ACCOUNT_EXIST:
                {
                    // The result must be a Boolean here, since the call is unboxed directly.
                    boolean existed = (Boolean) result.result;
                    LogUtils.LOGD(TAG, "account exist=" + existed);
                    if (mListener != null) {
                        mListener.onAccountExisted(existed);
                    }
                    break;
                }
                
                case ACTION_RESEND_SMS:
                {
                    LogUtils.LOGD(TAG, "resent sms request");
                    break;
                }
                
                default:
                {
                    throw new IllegalStateException("unknown action=" + result.action);
                }
                }
            }
        }
    }
    
    public void setListener(OnActionDoneListener listener) {
        mListener = listener;
    }
    
    public void setCookie(String cookie) {
        mCookie = cookie;
    }
    
    public String getCookie() {
        return mCookie;
    }
    
    /**
     * Needs a captcha key from a completed init response; otherwise it only logs.
     */
    public void refreshCaptcha() {
        LogUtils.LOGD(TAG, "refreshCaptcha()");
        if (TextUtils.isEmpty(mCaptchaKey)) {
            LogUtils.LOGE(TAG, "refreshCaptcha() : no image key");
        } else {
            startAction(ACTION_REFRESH_CAPTCHA, mCaptchaKey);
        }
    }
    
    public void checkAccountExisted(String phone) {
        startAction(ACTION_CHECK_ACCOUNT_EXIST, phone);
    }
    
    public void resendSms() {
        startAction(ACTION_RESEND_SMS, null);
    }
    
    // start find password flow
    public void findPassword() {
        // Starts the flow with an empty parameter; the response sets the cookie and captcha key
        // and triggers the captcha download.
        startAction(ACTION_FIND_PASSWORD, "");
    }
    
    /**
     * step must be 1 or 2; any other value throws before a request is started.
     */
    public void findPassword(int step, String param) {
        if (step == 1) {
            startAction(ACTION_FIND_PASSWORD_STEP_ONE, param);
        } else if (step == 2) {
            startAction(ACTION_FIND_PASSWORD_STEP_TWO, param);
        } else {
            throw new IllegalStateException("unknown step=" + step);
        }
    }
    
    // start register flow
    public void register() {
        startAction(ACTION_REGISTER, "");
    }
    
    public void register(int step, String param) {
        if (step == 1) {
            startAction(ACTION_REGISTER_STEP_ONE, param);
        } else if (step == 2) {
            startAction(ACTION_REGISTER_STEP_TWO, param);
        } else {
            throw new IllegalStateException("unknown step=" + step);
        }
    }
    
    /**
     * With no network, only a toast is shown and the listener is never called. Each call creates a
     * new task, because an AsyncTask instance can be executed only once.
     */
    private void startAction(int action, String param) {
        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.internal_error_connection, Toast.LENGTH_SHORT).show();
        } else {
            Action item = new Action();
            item.action = action;
            item.param = param;
            new NetworkActionTask().execute(item);
        }
    }
    
    /**
     * Expects exactly two entries, the captcha key and then the cookie; a different length shows a
     * toast and stores nothing. Each value is stored before it is checked, so an empty key
     * replaces the old key and leaves the old cookie as it was.
     */
    private void setCookieAndCaptchaKey(String[] result) {
        if (result.length != 2) {
            LogUtils.LOGE(TAG, "length != 2, length=" + result.length);
            Toast.makeText(mContext, R.string.error_get_cookie, Toast.LENGTH_LONG).show();
        } else {
            mCaptchaKey = result[0];
            if (TextUtils.isEmpty(mCaptchaKey)) {
                LogUtils.LOGE(TAG, "captcha key is empty");
                return;
            }
            
            mCookie = result[1];
            if (TextUtils.isEmpty(mCookie)) {
                LogUtils.LOGE(TAG, "cookie is empty");
                return;
            }
            
            LogUtils.LOGD(TAG, "captcha key=" + mCaptchaKey + ", cookie received");
        }
    }
}
