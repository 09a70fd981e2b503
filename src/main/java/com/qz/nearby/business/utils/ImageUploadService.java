/*
 * Queues images that need uploading, taken from a pubsub's media rows, a list of media rows, or a
 * user's avatar and cover, and sends them one after another to Qiniu from a background handler
 * thread. onStartCommand fills the queue from intent extras and posts a message. The handler then
 * takes the next dirty item that has a key and starts its upload. The upload callback marks that
 * item done in the database and posts again, so the chain runs until the queue is empty and the
 * service stops itself. mIsUploading keeps a second upload from starting while one is in flight.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.qz.nearby.api.types.Media;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.thirdparty.qiniu.Qiniu;
import com.qz.nearby.business.thirdparty.qiniu.rs.CallBack;
import com.qz.nearby.business.thirdparty.qiniu.rs.CallRet;
import com.qz.nearby.business.thirdparty.qiniu.rs.UploadCallRet;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageUploadService extends Service {
  private static final String TAG = makeLogTag(ImageUploadService.class);

  /**
   * onStartCommand fills this queue on the main thread and the handler thread drains it, so a
   * blocking queue is used for both sides.
   */
  private final LinkedBlockingQueue<OperationItem> mMediaQueue = new LinkedBlockingQueue<OperationItem>();

  private ServiceHandler mServiceHandler;

  /**
   * Set while the handler picks an item and until the callback reports success or failure, or
   * until checkQueue finds the queue empty; messages that arrive in that time return at once.
   */
  private boolean mIsUploading;

  /**
   * Only the newest start id is kept, so stopSelf(mLastStartId) does not stop the service if a
   * later start command has arrived.
   */
  private int mLastStartId;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LOGD(TAG, "onStartCommand()");
    // The service returns START_REDELIVER_INTENT, so a restart brings its intent back; a null
    // intent is treated as misuse.
    if (intent == null) {
      throw new IllegalStateException("no intent");
    }

    boolean hasIndex = false;
    // An id of 0 means the extra is absent; the three extras are checked one by one, so a single
    // intent can queue several kinds of items.
    long id = intent.getLongExtra("pubsub_local_database_id", 0);
    if (id > 0) {
      hasIndex = true;
      addMediaToQueue(id);
    }

    id = intent.getLongExtra("user_local_database_id", 0);
    if (id > 0) {
      hasIndex = true;
      addUserToQueue(id);
    }

    long[] ids = intent.getLongArrayExtra("media_local_database_id");
    if (ids != null && ids.length > 0) {
      hasIndex = true;
      addMeidaToQueue(ids);
    }
    if (!hasIndex) {
      throw new IllegalStateException("call image upload service, but no param pass in.");
    }

    mLastStartId = startId;
    // If an upload is already running this message is ignored; the new items are picked up when
    // that upload's callback posts the next message.
    mServiceHandler.sendEmptyMessage(0);
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onCreate() {
    HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mServiceHandler = new ServiceHandler(thread.getLooper());

    mIsUploading = false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    LOGD(TAG, "onDestroy()");
    mServiceHandler.getLooper().quit();
  }

  private void addMediaToQueue(long id) {
    // One pubsub id can have several media rows, and each row becomes its own queue item.
    List<Media> medias = DbUtils.getMedia(getContentResolver(), id);
    if (medias != null && medias.size() > 0) {
      for (Media m : medias) {
        mMediaQueue.add(new OperationItem("media", m.key, m.dirty, m.id));
      }
    } else {
      LOGD(TAG, "addMedia() : no media found");
    }
  }

  private void addUserToQueue(long id) {
    Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, id);
    User u = DbUtils.getUser(getContentResolver(), uri);
    // bit 1: avatar dirty, bit 2: cover dirty
    if ((u.imageDirty & 1) != 0) {
      // The whole imageDirty value is stored in the item so the handler's dirty check passes; for
      // example, imageDirty 3 queues both an avatar and a cover item.
      mMediaQueue.add(new OperationItem("avatar", u.avatar, u.imageDirty, id));
    }
    if ((u.imageDirty & 2) != 0) {
      mMediaQueue.add(new OperationItem("cover", u.cover, u.imageDirty, id));
    }
  }

  private void addMeidaToQueue(long[] media) {
    // Looks up all given media rows at once and queues each with its own key and dirty state.
    List<Media> mediaResults = DbUtils.getMedia(getContentResolver(), media);
    for (Media m : mediaResults) {
      mMediaQueue.add(new OperationItem("media", m.key, m.dirty, m.id));
    }
  }

  /**
   * The item the handler took last; updateAsDone reads it to know which row the finished upload
   * belongs to.
   */
  private OperationItem mCurrentItem;

  private CallBack mQiniuCallback = new CallBack() {
    @Override
    public void onProcess(long current, long total) {
      // Integer percent computed in long before the cast; for example, 512000 of 1024000 bytes
      // gives 50.
      int percent = (int) (current * 100 / total);
      LOGI(TAG, "Upload: " + current + "/" + total + "  " + current / 1024 + "K/" + total / 1024 + "K; " + percent
          + "%");
    }

    @Override
    public void onSuccess(UploadCallRet ret) {
      String key = ret.getKey();
      LOGD(TAG, "upload success! key=" + key);
      mIsUploading = false;
      // The row is marked done before the next message is posted, so the next round starts from
      // the updated database state.
      updateAsDone(key);
      mServiceHandler.sendEmptyMessage(0);
    }

    @Override
    public void onFailure(CallRet ret) {
      LOGE(TAG, "Upload error: " + ret.toString());
      mIsUploading = false;
      mServiceHandler.sendEmptyMessage(0);
    }
  };

  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      LOGD(TAG, "handleMessage() : queue size=" + mMediaQueue.size());
      if (mIsUploading) {
        LOGD(TAG, "Now is uploading... please wait");
        return;
      }

      mIsUploading = true;
      try {
        // Stops when the queue is empty, and otherwise skips clean items and keyless drafts until
        // it finds an item worth uploading.
        while (true) {
          checkQueue();
          if (!mIsUploading) {
            return;
          }

          // take() is only called on this thread, and checkQueue has just seen a non-empty queue,
          // so this does not wait.
          mCurrentItem = mMediaQueue.take();
          LOGD(TAG, "handleMessage() : " + String.valueOf(mCurrentItem));
          if (mCurrentItem.dirty == 0) {
            LOGD(TAG, "item " + mCurrentItem.imageKey + " no change, skip");
            continue;
          }

          if (TextUtils.isEmpty(mCurrentItem.imageKey)) {
            LOGW(TAG, "image key is null, this pubsub should be draft, id=" + mCurrentItem.localDatabaseId);
            continue;
          }
          break;
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // The upload file is read from the app cache directory, named by the image key; key
      // "abc.jpg" gives cacheDir/abc.jpg.
      String path = getCacheDir() + "/" + mCurrentItem.imageKey;
      LOGD(TAG, "item " + String.valueOf(mCurrentItem) + ", path=" + path);

      Qiniu.instance().upload(new File(path), mCurrentItem.imageKey, mQiniuCallback);
    }
  }

  /**
   * Clearing mIsUploading here is what tells handleMessage's loop to return.
   */
  private void checkQueue() {
    if (mMediaQueue.size() <= 0) {
      LOGI(TAG, "not data in queue, stop service");
      mIsUploading = false;
      stopSelf(mLastStartId);
    }
  }

  private class OperationItem {
    public String component;
    public String imageKey;
    public int dirty;
    public long localDatabaseId;

    public OperationItem(String c, String k, int d, long id) {
      component = c;
      imageKey = k;
      dirty = d;
      localDatabaseId = id;
    }

    @Override
    public String toString() {
      return component + ", image key=" + imageKey + ", id=" + localDatabaseId + ", dirty=" + dirty;
    }
  }

  private void updateAsDone(String key) {
    if (mCurrentItem.component.equals("media")) {
      // For media, the key the callback returns must match the current item; the row is then
      // updated by that key.
      if (!mCurrentItem.imageKey.equals(key)) {
        throw new IllegalStateException("current item key=" + mCurrentItem.imageKey + " not equals key=" + key);
      }
      DbUtils.updateMediaAsDone(getContentResolver(), mCurrentItem.imageKey);
    } else if (mCurrentItem.component.equals("avatar")) {
      // Reads the user's current flags again instead of the queued copy, so a cover bit changed in
      // the meantime is kept; for example, 3 & ~1 gives 2 and leaves the cover dirty.
      int imageDirty = currentUserImageDirty() & ~1;
      DbUtils.updateAvatorAndCoverAsDone(getContentResolver(), mCurrentItem.localDatabaseId, imageDirty);
    } else if (mCurrentItem.component.equals("cover")) {
      int imageDirty = currentUserImageDirty() & ~2;
      DbUtils.updateAvatorAndCoverAsDone(getContentResolver(), mCurrentItem.localDatabaseId, imageDirty);
    } else {
      throw new IllegalStateException("unknown component=" + mCurrentItem.component);
    }
  }

  private int currentUserImageDirty() {
    Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, mCurrentItem.localDatabaseId);
    return DbUtils.getUser(getContentResolver(), uri).imageDirty;
  }
}
