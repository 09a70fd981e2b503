package com.qz.nearby.business.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.open.crop.CropImageView;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SaveImageTask;

/**
 * Crops the picture at "extra_input". Done writes the cropped part to a PNG in the cache folder and
 * returns RESULT_OK with its path in "extra_output".
 */
public class CropActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(CropActivity.class);

    /**
     * Pictures are decoded down to at most this many pixels a side.
     */
    private static final int MAX_SIDE = 1024;

    private CropImageView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        String input = getIntent().getStringExtra("extra_input");
        if (TextUtils.isEmpty(input)) {
            throw new IllegalStateException("no input picture");
        }
        Bitmap bitmap = decode(input);
        if (bitmap == null) {
            LogUtils.LOGE(TAG, "onCreate() : cannot decode " + input);
            Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mCropView = (CropImageView) findViewById(R.id.crop_view);
        mCropView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        new SaveImageTask(this, null, mCropView) {
            @Override
            protected void onPostExecute(Boolean ok) {
                LogUtils.LOGD(TAG, "save() : " + ok + ", " + mOutput);
                if (ok) {
                    Intent data = new Intent();
                    data.putExtra("extra_output", mOutput);
                    setResult(RESULT_OK, data);
                } else {
                    Toast.makeText(CropActivity.this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }.execute();
    }

    private static Bitmap decode(String path) {
        int[] size = ImageUtils.getImageWidthAndHeight(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(size[0], size[1]) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
