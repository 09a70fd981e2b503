package com.qz.nearby.business.thirdparty.qiniu;

import android.content.Context;

import com.qz.nearby.business.R;
import com.qz.nearby.business.thirdparty.qiniu.rs.CallBack;
import com.qz.nearby.business.thirdparty.qiniu.rs.CallRet;
import com.qz.nearby.business.thirdparty.qiniu.rs.UploadCallRet;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's upload client for images. A file goes to the upload host (R.string.upload_host) as
 * POST {upload_host}/upload, multipart/form-data with the fields "key" (the name to store it
 * under) and "file"; the host answers {"key":"<key>"} and serves the file back at
 * GET {upload_host}/<key> (Utils.getDownloadOriginPath).
 */
public class Qiniu {
    private static Qiniu sInstance;

    private final String mHost;
    private final String mUploadUrl;

    private Qiniu(String uploadHost) {
        mHost = uploadHost.endsWith("/") ? uploadHost.substring(0, uploadHost.length() - 1) : uploadHost;
        mUploadUrl = mHost + "/upload";
    }

    public static void init(Context context) {
        sInstance = new Qiniu(context.getString(R.string.upload_host));
    }

    /** The upload host, where each key is also served back. */
    public String getHost() {
        return mHost;
    }

    /** null until {@link #init} has run. */
    public static Qiniu instance() {
        return sInstance;
    }

    /**
     * Uploads on the calling thread (a worker thread: it does network I/O) and reports progress
     * and the outcome to the callback before it returns.
     */
    public void upload(File file, String key, CallBack callBack) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            String boundary = "----nearby" + System.currentTimeMillis();
            byte[] head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"key\"\r\n\r\n"
                    + key + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + key + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            long total = file.length();

            conn = (HttpURLConnection) new URL(mUploadUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode((int) (head.length + total + tail.length));
            OutputStream out = conn.getOutputStream();
            out.write(head);
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                callBack.onProcess(sent, total);
            }
            out.write(tail);
            out.close();

            int status = conn.getResponseCode();
            InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String response = body == null ? "" : IOUtils.toString(body, "UTF-8");
            if (status / 100 == 2) {
                callBack.onSuccess(new UploadCallRet(status, response));
            } else {
                callBack.onFailure(new CallRet(status, response));
            }
        } catch (IOException e) {
            callBack.onFailure(new CallRet(e));
        } finally {
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
