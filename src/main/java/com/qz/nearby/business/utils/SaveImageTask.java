/*
 * Runs in the background, takes the cropped bitmap from a CropImageView and writes it as a PNG to
 * the given path. When no path is given, it writes to a generated file in the cache directory. The
 * result is false only when an IOException occurs.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.open.crop.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;

public class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = makeLogTag(SaveImageTask.class);
	
	protected Context mContext;
	protected CropImageView mCropView;
	protected String mOutput;
	
	public SaveImageTask(Context c, String output, CropImageView cv) {
		mContext = c;
		mOutput = output;
		mCropView = cv;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = true;
		
		try {
			Bitmap bmp = mCropView.getCropImage();
			// Java evaluates the argument first, so createOutputTempFile runs even when a path was
			// given; its value is used only when mOutput is null. Afterward mOutput holds the path
			// that was actually written.
			mOutput = ObjectUtils.defaultIfNull(mOutput, createOutputTempFile(bmp));
			transferImageToFile(bmp, new File(mOutput));
		} catch(IOException e) {
			LOGE(TAG, "Error on create temp file!", e);
			result = false;
		}
		
		return result;
	}

	/**
	 * 操作可能非常耗时，注意不要在UI线程中调用
	 */
	private String createOutputTempFile(Bitmap bmp) throws IOException {
		String filename = ImageUtils.createUploadKey(Installation.id(mContext), bmp.getWidth(), bmp.getHeight(), "png");
		File temp = new File(mContext.getCacheDir(), filename);
		// The file is deleted only when the VM exits normally.
		temp.deleteOnExit();
		return temp.getAbsolutePath();
	}
	
	private void transferImageToFile(Bitmap bitmap, File output) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
        	// The stream is closed even after a failed write, and any error while closing is
        	// ignored.
        	IOUtils.closeQuietly(out);
        }
    }
}
