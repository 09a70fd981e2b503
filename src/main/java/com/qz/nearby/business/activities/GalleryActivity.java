/*
 * Runs an image picker that shows device images from the MediaStore in a grid, lets the user
 * narrow them by folder through a spinner, and returns the chosen file paths to the caller as a
 * result. Two loaders feed it: the spinner loader reads every image path and hands the list to the
 * presenter, and the gallery loader, started or restarted through loadData, fills the grid for one
 * folder or for all images. User actions are forwarded to the presenter, which drives the screen
 * back through the view methods such as updateSpinnerAdapter, openCamera, navigateToCropActivity
 * and backToParentActivity. In multiple mode, picks build up in mPickImages across folder changes
 * and are checked again after every load. Camera and crop run as activity results under request
 * codes 1 and 2.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.GalleryAdapter;
import com.qz.nearby.business.mvp.model.impl.GalleryModelImpl;
import com.qz.nearby.business.mvp.presenter.GalleryPresenter;
import com.qz.nearby.business.mvp.view.IGalleryView;
import com.qz.nearby.business.utils.FolderEntry;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.utils.ViewHolder;
import com.qz.nearby.business.widgets.CheckableFolderEntryView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;

public class GalleryActivity extends ToolbarActivity
        implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener, IGalleryView {

    private final static String TAG = LogUtils.makeLogTag(GalleryActivity.class);

    /**
     * Intent keys: EXTRA_PICTURES carries preselected paths in and the picked paths back out,
     * EXTRA_CHOICE_MODE takes a ListView choice mode, and EXTRA_CROP_ENABLE sends single picks
     * through cropping.
     */
    public static final String EXTRA_PICTURES = "extra_pictures";
    public static final String EXTRA_CHOICE_MODE = "extra_choice_mode";
    public static final String EXTRA_CROP_ENABLE = "extra_crop_enable";
    private static final String ARG_FOLDER = "folder";
    private static final String ARG_URI = "uri";
    private static final String STATE_CAMERA_TEMP = "state_camera_temp";
    private static final int LOADER_ID_GALLERY = 1;
    private static final int LOADER_ID_SPINNER = 2;
    /**
     * Both loaders query these two columns, and the folder filter builds its MatrixCursor with the
     * same columns, so the adapter sees one shape either way.
     */
    private static final String[] PROJECTION_ID_DATA = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
    /**
     * Maps the DATA column, the file path, onto the grid item's image view, which setViewValue
     * then fills.
     */
    private static final String[] FROM = new String[]{MediaStore.Images.Media.DATA};
    private static final int[] TO = new int[]{R.id.iv_item_pic};
    /**
     * Upper limit on picks in multiple mode, enforced in onItemClick and shown in the OK and
     * preview labels.
     */
    public static final int MAX_CHOICE = 9;
    private boolean mCropEnable;
    private GridView mGvPictures;
    private Spinner mSFolder;
    private TextView mPreview;
    private MenuItem mMenuOk;
    private GalleryAdapter mAdapter;
    private ArrayAdapter<FolderEntry> mFolderAdapter;
    /**
     * The paths picked so far, seeded from the intent. In multiple mode getPickData returns this
     * same list, not a copy.
     */
    private ArrayList<String> mPickImages;
    /**
     * Target file for the camera app. It is kept in saved state so request code 1 can still find
     * it if the activity is recreated while the camera runs.
     */
    private File mCameraTemp;
    private GalleryPresenter mPresenter;

    private AdapterView.OnItemSelectedListener mOnSpinnerItemSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The adapter position matches the folder list the presenter last supplied, so the
            // entry passed on is the one the user sees.
            FolderEntry f = mFolderAdapter.getItem(position);
            mPresenter.onChangeFolder(f);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private LoaderManager.LoaderCallbacks<Cursor> mGalleryLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Absolute path of the folder being shown, or null for all images. onCreateLoader sets it
        // and filterFolder reads it.
        private String mFolder;

        // The SQL LIKE prefix also matches subfolders and sibling folders that share a prefix.
        // This pass keeps only rows whose parent directory equals mFolder exactly. For example,
        // with mFolder /sdcard/DCIM, /sdcard/DCIM/a.jpg is kept and /sdcard/DCIM/Camera/b.jpg is
        // dropped. The loader's cursor is closed and replaced by the in-memory copy, which keeps
        // the query's date order.
        private Cursor filterFolder(Cursor cursor) {
            if (mFolder != null) {
                MatrixCursor newCursor = new MatrixCursor(PROJECTION_ID_DATA);
                for (; cursor.moveToNext(); ) {
                    Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String pathFolder = FilenameUtils.getFullPathNoEndSeparator(path);
                    // FilenameUtils.equals with two arguments compares the strings exactly and
                    // case-sensitively, without normalizing them.
                    if (FilenameUtils.equals(pathFolder, mFolder))
                        newCursor.addRow(new Object[]{id, path});
                }
                cursor.close();
                cursor = newCursor;
            }
            return cursor;
        }

        private String createWhere(String folder) {
            // With no folder there is no selection, so the query returns every image at the given
            // uri.
            return folder == null ? null : MediaStore.Images.ImageColumns.DATA + " like ?";
        }

        private String[] createArgs(String folder) {
            // Turns the folder into a LIKE prefix pattern, e.g. /sdcard/Pictures becomes
            // /sdcard/Pictures%.
            return folder == null ? null : new String[]{folder + "%"};
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

            // The folder may be null, as loadData allows, and null means all images.
            File folder = (File) bundle.getSerializable(ARG_FOLDER);
            Uri uri = bundle.getParcelable(ARG_URI);
            LOGI(TAG, "uri=" + uri + ", file=" + folder);
            mFolder = folder == null ? null : folder.getAbsolutePath();
            return new CursorLoader(GalleryActivity.this,
                    uri,
                    PROJECTION_ID_DATA,
                    createWhere(mFolder),
                    createArgs(mFolder),
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            Cursor actual = filterFolder(data);
            actual.moveToLast();
            // The adapter is built once, on the first load. Later loads only swap its cursor, so
            // the touch and camera listeners set up in createAdapter stay attached.
            if (mAdapter == null) {
                mAdapter = createAdapter(actual);
                mGvPictures.setAdapter(mAdapter);
            } else
                mAdapter.changeCursor(actual);

            // Runs after the cursor swap, because the grid's checked positions have to be matched
            // to the new rows.
            restoreSelectStatus();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            mAdapter.changeCursor(null);
        }
    };
    private LoaderManager.LoaderCallbacks<Cursor> mSpinnerLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            Uri uri = args.getParcelable(ARG_URI);
            LOGI(TAG, "uri=" + uri);
            return new CursorLoader(GalleryActivity.this, uri, PROJECTION_ID_DATA, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // Collects the path of every image at the uri. The presenter builds the folder entries
            // from these, and if the cursor is empty it is never called.
            LOGD(TAG, "init spinner, image count=" + data.getCount());
            if (data.moveToFirst()) {
                List<String> files = new ArrayList<>();

                do {

                    String path = data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    files.add(path);
                } while (data.moveToNext());

                mPresenter.onSpinnerDataReady(files);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

            // Clears the spinner entries when the loader's data goes away, so the folder list does
            // not point at a cursor that is no longer valid.
            if (mFolderAdapter != null)
                mFolderAdapter.clear();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restores the camera target file so a camera result arriving after recreation can still
        // be read.
        if (savedInstanceState != null)
            mCameraTemp = (File) savedInstanceState.getSerializable(STATE_CAMERA_TEMP);
        setContentView(R.layout.activity_gallery);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        mPickImages = getIntent().getStringArrayListExtra(EXTRA_PICTURES);
        if (mPickImages == null)
            mPickImages = new ArrayList<>();
        // Multiple choice is the default when the caller gives no mode.
        int mode = getIntent().getIntExtra(EXTRA_CHOICE_MODE, ListView.CHOICE_MODE_MULTIPLE);
        mCropEnable = getIntent().getBooleanExtra(EXTRA_CROP_ENABLE, false);
        mSFolder = (Spinner) findViewById(R.id.s_folder);
        mPreview = (TextView) findViewById(R.id.preview);
        // Single mode has no preview button, because a tap in that mode finishes the pick or
        // starts a crop right away.
        if (mode == ListView.CHOICE_MODE_SINGLE)
            mPreview.setVisibility(View.GONE);
        else
            mPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPicture(getPickData());
                }
            });
        mGvPictures = (GridView) findViewById(R.id.gv_pictures);
        mGvPictures.setChoiceMode(mode);
        mGvPictures.setOnItemClickListener(this);

        // The presenter is created only after all views are bound, so any callbacks it makes from
        // onCreate find them ready.
        mPresenter = new GalleryPresenter(this, new GalleryModelImpl(this), getString(R.string.all_images));
        mPresenter.onCreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CAMERA_TEMP, mCameraTemp);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem ok = menu.findItem(R.id.action_ok);
        // In single mode a tap on an image already finishes the pick, so the OK action is hidden.
        if (mGvPictures.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
            ok.setVisible(false);

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.gallery, menu);
        // Keeps the OK item so updateChoiceText can put the count in its title. Until this runs,
        // mMenuOk is null and the title updates are skipped.
        mMenuOk = menu.findItem(R.id.action_ok);
        updateChoiceText(mPickImages.size(), GalleryActivity.MAX_CHOICE);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_ok:
                mPresenter.onClickOk();
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int i) {

        boolean result = true;
        switch (view.getId()) {
            case R.id.iv_item_pic:
                Glide.with(this).
                        load(cursor.getString(i)).
                        asBitmap().
                        centerCrop().
                        into((ImageView) view);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (mGvPictures.getChoiceMode()) {
            case ListView.CHOICE_MODE_SINGLE:
                // With cropping on, the single checked image goes to the crop screen under request
                // code 2. Its result comes back in onActivityResult.
                if (mCropEnable) {
                    ArrayList<String> result = getPickData();
                    mPresenter.onClickCrop(result.get(0), 2);
                } else
                    mPresenter.onClickOk();
                break;

            case ListView.CHOICE_MODE_MULTIPLE:

                // Logged for diagnosis only. The pick limit is counted from mPickImages, not from
                // the grid's checked count.
                int checkCount = mGvPictures.getCheckedItemCount();
                LOGD(TAG, "onItemClick() : all checked count=" + mPickImages.size() + ", current checked count=" + checkCount);

                String path = getPictureAt(position);

                if (!TextUtils.isEmpty(path)) {
                    // Works as a toggle. A picked path is removed. A new path is added only while
                    // fewer than MAX_CHOICE are picked. At 9 picks, tapping a new image unchecks
                    // it again and the presenter is told the limit was reached.
                    if (mPickImages.contains(path)) {
                        LOGD(TAG, "onItemClick() : remove -> " + path);
                        mPickImages.remove(path);
                        updateChoiceText(mPickImages.size(), MAX_CHOICE);
                    } else if (mPickImages.size() >= MAX_CHOICE) {
                        mGvPictures.setItemChecked(position, false);

                        mPresenter.onCheckedTooMuchPictures();
                    } else {
                        LOGD(TAG, "onItemClick() : add -> " + path);
                        mPickImages.add(path);
                        updateChoiceText(mPickImages.size(), MAX_CHOICE);

                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Request code 1 is the camera. The photo was written to mCameraTemp, which
                    // openCamera set up before launching it.
                    String path = mCameraTemp.getAbsolutePath();
                    boolean isSingleMode = mGvPictures.getChoiceMode() == ListView.CHOICE_MODE_SINGLE;
                    mPresenter.onFinishTakePictureFromCamera(path, isSingleMode, mCropEnable);
                    break;

                case 2:
                    // Request code 2 is the crop screen, which returns the path of the cropped
                    // file in extra_output.
                    String filepath = data.getStringExtra("extra_output");
                    mPresenter.onFinishCropPicture(filepath);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;

            }

        }
    }

    @Override
    public void post(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    public void loadData(final Uri uri, final FolderEntry entry) {

        // Runs on the UI thread, so the presenter may call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                // folder could be null
                args.putSerializable(ARG_FOLDER, entry == null ? null : entry.folder);
                args.putParcelable(ARG_URI, uri);
                Loader<?> loader = getSupportLoaderManager().getLoader(LOADER_ID_GALLERY);
                // initLoader on an existing loader would keep its old arguments, so later folder
                // changes use restartLoader to run the query again with the new folder.
                if (loader == null) {
                    LOGD(TAG, "loadData() : " + uri + ", init loader");
                    getSupportLoaderManager().initLoader(LOADER_ID_GALLERY, args, mGalleryLoaderCallback);
                } else {
                    LOGI(TAG, "loadData() : " + uri + ", restart loader");
                    getSupportLoaderManager().restartLoader(LOADER_ID_GALLERY, args, mGalleryLoaderCallback);
                }
            }
        });
    }

    @Override
    public void loadSpinner(Uri uri) {

        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        // Uses initLoader only, so if the spinner loader already exists, its current data is
        // reused and the new uri is ignored.
        getSupportLoaderManager().initLoader(LOADER_ID_SPINNER, args, mSpinnerLoaderCallback);
    }

    @Override
    public void showLimitMessage() {

        // The message is formatted with MAX_CHOICE, so it shows the same limit that onItemClick
        // enforces.
        Toast.makeText(this, getString(R.string.max_pick_image_limit, MAX_CHOICE), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void displayPicture(ArrayList<String> images) {

        Intent intent = new Intent(this, ImageDisplayActivity.class);
        intent.putStringArrayListExtra("image_paths", images);
        startActivity(intent);
    }

    @Override
    public void backToParentActivity(String path) {

        ArrayList<String> image;
        // A non-empty path, such as a camera or crop result, is returned as the only result.
        // Otherwise the current picks from getPickData are returned.
        if (!TextUtils.isEmpty(path)) {
            LOGD(TAG, "backToParentActivity() : path=" + path);
            image = new ArrayList<>();
            image.add(path);
        } else
            image = getPickData();
        Utils.dumpList(image);
        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_PICTURES, image);
        // The caller reads the list from EXTRA_PICTURES in its result.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void openCamera(int requestCode) {

        // The camera app writes the full image to this file through EXTRA_OUTPUT. The file is kept
        // in mCameraTemp for onActivityResult.
        mCameraTemp = ImageUtils.createCameraFile(this);
        Uri uri = Uri.fromFile(mCameraTemp);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, requestCode);
    }


    @Override
    public void navigateToCropActivity(String originPath, int requestCode) {

        startCropActivity(originPath, requestCode);
    }

    @Override
    public void updateSpinnerAdapter(List<FolderEntry> folders) {

        // On first use this creates the adapter and attaches the selection listener. Later calls
        // refill the same adapter, so the spinner keeps its adapter and listener.
        if (mFolderAdapter == null) {
            mFolderAdapter = createSpinnerAdapter(folders);
            mSFolder.setAdapter(mFolderAdapter);
            mSFolder.setOnItemSelectedListener(mOnSpinnerItemSelectListener);
        } else {

            mFolderAdapter.clear();
            Utils.addAll(mFolderAdapter, folders);
        }
    }

    @Override
    public void updateChoiceText(int checkedCount, int maxCount) {

        // With picks, both labels show the count. For example, 3 of 9 gives the OK label followed
        // by (3/9) and the preview label followed by (3). With no picks, the plain labels come
        // back and preview is disabled.
        if (checkedCount > 0) {

            if (mMenuOk != null)
                mMenuOk.setTitle(String.format("%s(%s/%s)", getString(android.R.string.ok), checkedCount, maxCount));
            if (!mPreview.isEnabled())
                mPreview.setEnabled(true);
            mPreview.setText(String.format("%s(%s)", getString(R.string.preview), checkedCount));
        } else {
            if (mMenuOk != null)
                mMenuOk.setTitle(android.R.string.ok);
            mPreview.setText(R.string.preview);
            mPreview.setEnabled(false);
        }
    }

    /**
     * Checks again every grid row whose path is in mPickImages, so picks made in another folder
     * show once their folder is loaded again. The loop starts at position 1, so position 0 is
     * never checked here.
     */
    private void restoreSelectStatus() {
        if (mPickImages != null) {
            updateChoiceText(mPickImages.size(), MAX_CHOICE);
            int count = mAdapter.getCount();
            for (int i = 1; i < count; i++) {
                Cursor c = (Cursor) mAdapter.getItem(i);
                String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));

                if (mPickImages.contains(path))
                    mGvPictures.setItemChecked(i, true);
            }
        }
    }

    /**
     * Create an adapter for GridView
     */
    private GalleryAdapter createAdapter(Cursor c) {

        // A touch on an image opens it for display through the presenter, instead of going through
        // the grid's click handling.
        GalleryAdapter adapter = new GalleryAdapter(this, R.layout.item_gallery, c, FROM, TO);

        adapter.setOnTouchImageListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;
                // indexOfChild gives the view's index among the children now laid out, and adding
                // the first visible position turns it into an adapter position. For example, first
                // visible 12 and child 3 give position 15.
                int position = mGvPictures.getFirstVisiblePosition() + mGvPictures.indexOfChild(v);

                if (position >= 0) {
                    String path = getPictureAt(position);
                    // Returning true consumes the touch even when there is no path.
                    if (TextUtils.isEmpty(path))
                        result = true;
                    else {
                        ArrayList<String> paths = new ArrayList<>(Arrays.asList(path));
                        mPresenter.onClickPicture(paths);

                        result = true;
                    }
                }

                return result;
            }
        });

        // The camera entry sends the tap to the presenter, which decides when openCamera is
        // called.
        adapter.setOnClickCameraListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPresenter.onClickCamera();
            }
        });

        adapter.setViewBinder(this);

        return adapter;
    }

    /**
     * Collect the paths of the picked pictures
     */
    private ArrayList<String> getPickData() {

        LOGD(TAG, "getPickData()");
        ArrayList<String> images = new ArrayList<>();
        // Single mode reads the grid's one checked position. Multiple mode returns mPickImages
        // itself. Any other mode returns an empty list.
        switch (mGvPictures.getChoiceMode()) {
            case ListView.CHOICE_MODE_SINGLE:
                int pos = mGvPictures.getCheckedItemPosition();
                String path = getPictureAt(pos);
                if (!TextUtils.isEmpty(path))
                    images.add(path);
                break;

            case ListView.CHOICE_MODE_MULTIPLE:
                images = mPickImages;
                break;

            default:
                break;
        }
        return images;
    }

    /**
     * Get the absolute path of the picture in the position, or an empty string if there is none
     */
    private String getPictureAt(int position) {

        // For a cursor adapter, getItem returns the cursor moved to that row, so the DATA column
        // can be read from it directly.
        Object o = mAdapter.getItem(position);
        String path;
        if (o == null) {
            LOGE(TAG, "getPictureAt() : pos=" + position + ", null");
            // An empty string, rather than null, lets callers use a single TextUtils.isEmpty
            // check.
            path = "";
        } else {
            Cursor cursor = (Cursor) o;
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }

        return path;
    }

    public void startCropActivity(String path, int requestCode) {

        Intent cropintent = new Intent(this, CropActivity.class);
        // CropActivity reads the source from extra_input and answers with extra_output, read under
        // request code 2.
        cropintent.putExtra("extra_input", path);
        startActivityForResult(cropintent, requestCode);
    }

    private ArrayAdapter<FolderEntry> createSpinnerAdapter(List<FolderEntry> folders) {

        // The closed spinner shows only the folder name in a plain TextView. The dropdown rows
        // show a cover image, the name and the image count.
        return new ArrayAdapter<FolderEntry>(this, android.R.layout.simple_list_item_1, folders) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                if (convertView == null)
                    convertView = new CheckableFolderEntryView(parent.getContext());

                FolderEntry entry = getItem(position);
                // ViewHolder caches the child lookups per convertView, so recycled dropdown rows
                // skip searching the view tree again.
                ViewHolder holder = ViewHolder.getInstance(convertView);

                ImageView ivCover = (ImageView) holder.getView(R.id.iv_cover);
                TextView tvFolderName = (TextView) holder.getView(R.id.tv_folder_name);
                TextView tvFolderCount = (TextView) holder.getView(R.id.tv_folder_count);

                Glide.with(getContext()).load(entry.cover).centerCrop().into(ivCover);
                tvFolderName.setText(entry.name);
                // getString here is the activity's method, so the count is formatted with the
                // app's plural-style text resource.
                tvFolderCount.setText(getString(R.string.how_many_pictures, entry.count));

                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = new TextView(parent.getContext());
                }

                FolderEntry entry = getItem(position);

                TextView text = (TextView) convertView;
                text.setText(entry.name);
                return convertView;
            }
        };
    }
}
