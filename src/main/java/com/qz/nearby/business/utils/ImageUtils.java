package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Images kept locally and on the image storage.
 *
 * An upload key names an image on the storage and its local copy in the cache dir:
 * "qz_&lt;id&gt;_&lt;width&gt;_&lt;height&gt;.&lt;ext&gt;", so the size is known before the image
 * is loaded.
 */
public class ImageUtils {
    private static final String TAG = makeLogTag(ImageUtils.class);

    private static final Pattern UPLOAD_KEY = Pattern.compile("^qz_[^_/]+_\\d+_\\d+\\.[A-Za-z0-9]+$");

    private static final int UPLOAD_QUALITY = 85;

    private ImageUtils() {
    }

    public static boolean isUploadKey(String key) {
        return !TextUtils.isEmpty(key) && UPLOAD_KEY.matcher(key).matches();
    }

    public static String createUploadKey(String id, int width, int height, String ext) {
        return "qz_" + id + "_" + width + "_" + height + "." + ext;
    }

    /**
     * Writes a JPEG copy of srcPath that fits in width x height (never enlarged) to the cache dir,
     * named by a new upload key. Returns the copy's path, or "" when the source cannot be read or
     * the copy cannot be written.
     */
    public static String createUploadImage(Context ctx, String srcPath, int width, int height) {
        int[] size = getImageWidthAndHeight(srcPath);
        if (size[0] <= 0 || size[1] <= 0) {
            LOGE(TAG, "createUploadImage() : can not read " + srcPath);
            return "";
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= width
                && size[1] / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            LOGE(TAG, "createUploadImage() : decode " + srcPath + " failed");
            return "";
        }

        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }

        String key = createUploadKey(UUID.randomUUID().toString(), bitmap.getWidth(),
                bitmap.getHeight(), "jpg");
        File out = new File(ctx.getCacheDir(), key);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, os)) {
                LOGE(TAG, "createUploadImage() : write " + out + " failed");
                return "";
            }
            os.flush();
        } catch (IOException e) {
            LOGE(TAG, "createUploadImage() : write " + out + " failed", e);
            return "";
        } finally {
            IOUtils.closeQuietly(os);
            bitmap.recycle();
        }
        LOGD(TAG, "createUploadImage() : " + srcPath + " -> " + out);
        return out.getAbsolutePath();
    }

    /**
     * Shows an image given by a local path, an upload key or a URL. An upload key is shown from
     * its local copy (cache dir, user photo folder) when there is one, and otherwise downloaded:
     * the original image when origin is true, else a thumbnail of the view's size.
     */
    public static void showImage(Context ctx, ImageView iv, String keyOrPath, boolean origin) {
        Object source = keyOrPath;
        File local = findLocalFile(ctx, keyOrPath);
        if (local != null) {
            source = local;
        } else if (isUploadKey(keyOrPath)) {
            String url = Utils.getDownloadOriginPath(keyOrPath);
            if (!origin) {
                int side = Math.max(iv.getWidth(), iv.getHeight());
                if (side <= 0) {
                    side = Utils.getScreenWidth(ctx) / 3;
                }
                url += "?imageView2/2/w/" + side + "/h/" + side;
            }
            source = url;
        }
        LOGD(TAG, "showImage() : " + keyOrPath + " from " + source);
        Glide.with(ctx).load(source).centerCrop().crossFade().into(iv);
    }

    private static File findLocalFile(Context ctx, String keyOrPath) {
        if (TextUtils.isEmpty(keyOrPath)) {
            return null;
        }
        File[] candidates = {
                new File(keyOrPath),
                new File(ctx.getCacheDir(), keyOrPath),
                new File(userPhotoFolder(ctx), keyOrPath)
        };
        for (File f : candidates) {
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /**
     * {width, height} read from the file header; {-1, -1} when it is not an image.
     */
    public static int[] getImageWidthAndHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[] { options.outWidth, options.outHeight };
    }

    /**
     * Folder of the user photos (avatars), inside the app's files dir.
     */
    public static String userPhotoFolder(Context ctx) {
        return new File(ctx.getFilesDir(), "user_photo").getAbsolutePath();
    }

    /**
     * A new, not yet existing file for the camera to write a picture to.
     */
    public static File createCameraFile(Context ctx) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                + ".jpg";
        return new File(dir, name);
    }
}
