/*
 * Turns push messages into Android status-bar notifications through a single instance that init
 * creates once from a Context. A push whose action is "notify" is posted at once on the caller's
 * thread as a plain text notice. Any other action is queued as a Message to a private
 * HandlerThread, where handleMessage sends it through notifyAction to one builder per task action.
 * Each task notice is keyed by the task's server id, which is used both as the notification id and
 * as the PendingIntent request code, so clearTask can remove it. Sound, vibration and LED settings
 * are added to every notice by the two shared helpers at the end.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.PubsubActivity;
import com.qz.nearby.business.data.PushContent;

public class QzNotificationManager implements Handler.Callback {
	private static final String TAG = makeLogTag(QzNotificationManager.class);
	
	/**
	 * One fixed id is shared by every system notice, so a new one replaces the one before and
	 * clearSystem cancels it.
	 */
	private static final int NOTIFY_SYSTEM = 1;
	private static QzNotificationManager sInstance = null;
	private static final Object LOCK = new Object();
	private final Context mContext;
	private final NotificationManager mNotificationManager;
	private HandlerThread mHandleThread;
	private Handler mHandler;
	
	/**
	 * Only the first call creates the instance; later calls just log an error, and getInstance
	 * returns null until init has run.
	 */
	public static void init(Context c) {
		synchronized(LOCK) {
			if (sInstance == null) {
				sInstance = new QzNotificationManager(c);
			} else {
				LOGE(TAG, "QzNotificationManager already been init");
			}
		}
	}

	public static QzNotificationManager getInstance() {
		return sInstance;
	}

	/**
	 * The worker thread is started here and never quit by this class; binding the Handler to its
	 * Looper makes handleMessage run on that thread rather than the caller's.
	 */
	private QzNotificationManager(Context c) {
		mContext = c;
		mHandleThread = new HandlerThread("nearby_notification_thread");
		mHandleThread.start();
		mHandler = new Handler(mHandleThread.getLooper(), this);
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		PushContent push = (PushContent)msg.obj;
		notifyAction(push);
		return true;
	}

	/**
	 * push and push.action must be non-null. Only "notify" is handled on the calling thread; every
	 * other action, including an unknown one, is queued for the worker thread.
	 */
	public void notifyMessage(PushContent push) {
		if (push.action.equals("notify")) {
			notifySystem(push);
		} else {
			Message msg = Message.obtain();
			msg.obj = push;
			mHandler.sendMessage(msg);
		}
	}
	
	public void clearSystem() {
		mNotificationManager.cancel(NOTIFY_SYSTEM);
	}
	
	public void clearTask(long pubsubServerId) {
		// Uses the same long-to-int cast as the notify calls, so the ids match even for server ids
		// above the int range, since both sides truncate the same way.
		mNotificationManager.cancel((int)pubsubServerId);
	}
	
	/**
	 * Runs on the worker thread; an action that is not one of the five task actions throws
	 * IllegalStateException there.
	 */
	private void notifyAction(PushContent push) {
		if (push.action.equals("newtask")) {
			notifyNewTask(push);
		} else if (push.action.equals("closetask")) {
			notifyCloseTask(push);
		} else if (push.action.equals("taketask")) {
			notifyTakeTask(push);
		} else if (push.action.equals("confirmtask")) {
			notifyConfirmTask(push);
		} else if (push.action.equals("canceltask")) {
			notifyCancelTask(push);
		} else {
			throw new IllegalStateException("unknown action=" + push.action);
		}
	}
	
	private void notifySystem(PushContent push) {
		// Nothing is posted when the push, its content or its message is null or empty. Unlike
		// createNotification, no content intent or large icon is set.
		if (push != null 
				&& push.content != null
				&& !TextUtils.isEmpty(push.content.message)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
			builder.setContentTitle(mContext.getString(R.string.app_name));
			builder.setSmallIcon(R.drawable.stat_notify);
			builder.setWhen(System.currentTimeMillis());
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(push.content.message));
			builder.setAutoCancel(true);
			String appName = mContext.getString(R.string.app_name);
			builder.setTicker(mContext.getString(R.string.new_message_from_nearby, appName));
			builder.setDefaults(getExtraDefaults());
			setLights(builder);
			mNotificationManager.notify(NOTIFY_SYSTEM, builder.build());
		}
	}
	
	private void notifyCancelTask(PushContent push) {
		LOGD(TAG, "notifyCancelTask()");
		PendingIntent pendingIntent = createIntent(push);
		// Each task builder posts only when createIntent returned a PendingIntent.
		if (pendingIntent != null) {
			String message = mContext.getString(R.string.notification_cancel_task,
					push.content.displayName,
					getTaskOrOrderString(push));
			// Keyed by the task id, so a later push about the same task replaces this notice
			// rather than stacking a second one.
			mNotificationManager.notify((int)push.content.pubsubid, 
					createNotification(pendingIntent, message, push));
		}
	}
	
	private void notifyNewTask(PushContent push) {
		LOGD(TAG, "notifyNewTask()");
		PendingIntent pendingIntent = createIntent(push);
		if (pendingIntent != null) {
			String message = mContext.getString(R.string.notification_new_task,
					push.content.displayName, 
					getTaskOrOrderString(push));
			mNotificationManager.notify((int)push.content.pubsubid, 
					createNotification(pendingIntent, message, push));
		}
	}

	private void notifyTakeTask(PushContent push) {
		LOGD(TAG, "notifyTakeTask()");
		PendingIntent pendingIntent = createIntent(push);
		if (pendingIntent != null) {
			// The text depends on whether the current user published the task. For example, when
			// publisher equals the user's own displayName and category is 2,
			// notification_take_order is used, which names only the taker; otherwise the
			// publisher's name is added as well.
			User u = NearbyApplication.sUserCache.getMe(true);
			String message = null;
			if (u != null 
					&& push.content.publisher.equals(u.displayName)) {
				if (push.category == 2) {
					message = mContext.getString(R.string.notification_take_order, 
							push.content.displayName, 
							getTaskOrOrderString(push));
				} else {
					message = mContext.getString(R.string.notification_take_task, 
							push.content.displayName, 
							getTaskOrOrderString(push));
				}
			} else {
				// Here the publisher is someone else, so the publisher name is passed as an extra
				// format argument.
				if (push.category == 2) {
					message = mContext.getString(R.string.notification_take_user_order, 
							push.content.displayName, 
							push.content.publisher, 
							getTaskOrOrderString(push));
				} else {
					message = mContext.getString(R.string.notification_take_user_task, 
							push.content.displayName, 
							push.content.publisher, 
							getTaskOrOrderString(push));
				}
			}
			mNotificationManager.notify((int)push.content.pubsubid, 
					createNotification(pendingIntent, message, push));
		}
	}

	private void notifyConfirmTask(PushContent push) {
		LOGD(TAG, "notifyConfirmTask()");
		PendingIntent pendingIntent = createIntent(push);
		if (pendingIntent != null) {
			String message = mContext.getString(R.string.notification_confirm_task, 
					push.content.displayName, 
					getTaskOrOrderString(push));
			mNotificationManager.notify((int)push.content.pubsubid, 
					createNotification(pendingIntent, message, push));
		}
	}

	private void notifyCloseTask(PushContent push) {
		LOGD(TAG, "notifyCloseTask()");
		PendingIntent pendingIntent = createIntent(push);
		if (pendingIntent != null) {
			String message = mContext.getString(R.string.notification_close_task, 
					push.content.displayName, 
					getTaskOrOrderString(push));
			mNotificationManager.notify((int)push.content.pubsubid, 
					createNotification(pendingIntent, message, push));
		}
	}
	
	/**
	 * Maps category and action to the mode extra read by PubsubActivity. For example, category 2
	 * with "taketask" gives 12, while any other category with "newtask" gives 8. Unknown actions
	 * throw.
	 */
	private int getMode(PushContent push) {
		int mode;
		if (push.category == 2) {
			if (push.action.equals("newtask")) {
				mode = 13;
			} else if (push.action.equals("closetask")) {
				mode = 15;
			} else if (push.action.equals("taketask")) {
				mode = 12;
			} else if (push.action.equals("confirmtask")) {
				// confirmtask and canceltask share a mode in both branches: 14 for category 2 and
				// 9 otherwise.
				mode = 14;
			} else if (push.action.equals("canceltask")) {
				mode = 14;
			} else {
				throw new IllegalStateException("unknown action=" + push.action);
			}
		} else {
			if (push.action.equals("newtask")) {
				mode = 8;
			} else if (push.action.equals("closetask")) {
				mode = 10;
			} else if (push.action.equals("taketask")) {
				mode = 11;
			} else if (push.action.equals("confirmtask")) {
				mode = 9;
			} else if (push.action.equals("canceltask")) {
				mode = 9;
			} else {
				throw new IllegalStateException("unknown action=" + push.action);
			}
		}
		return mode;
	}
	
	private String getTaskOrOrderString(PushContent push) {
		return (push.category == 2) ? 
				mContext.getString(R.string.order) : 
					mContext.getString(R.string.task);
	}
	
	private PendingIntent createIntent(PushContent info) {
		// The extras carry the mode, the task's server id and a refresh flag for the activity that
		// opens when the notice is tapped.
		Intent resultIntent = new Intent(mContext, PubsubActivity.class);
		resultIntent.putExtra("mode", getMode(info));
		resultIntent.putExtra("pubsub_server_id", info.content.pubsubid);
		resultIntent.putExtra("auto_refresh", true);
		
		// Adding the parent stack gives the opened activity a back stack, so Back goes to its
		// declared parent and does not leave the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addParentStack(PubsubActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// The task id as request code keeps one PendingIntent per task; FLAG_UPDATE_CURRENT
		// replaces the extras of an existing one for the same id.
		return stackBuilder.getPendingIntent((int)info.content.pubsubid, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private Notification createNotification(PendingIntent pendingIntent, 
			String message, 
			PushContent info) {
		LOGD(TAG, "createNotification() : " + message);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(mContext.getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.stat_notify);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentText(message);
		builder.setAutoCancel(true);
		
		// Falls back to the bundled contact picture when the cache has no photo for the sender's
		// user id.
		Bitmap photo = NearbyApplication.sUserCache.getPhoto(info.content.userid);
		if (photo == null) {
			BitmapDrawable bd = (BitmapDrawable) mContext.getResources().
					getDrawable(R.drawable.ic_contact_picture);
			photo = bd.getBitmap();
		}
		builder.setLargeIcon(photo);
		builder.setDefaults(getExtraDefaults());
		setLights(builder);
		String appName = mContext.getString(R.string.app_name);
		builder.setTicker(mContext.getString(R.string.new_message_from_nearby, appName));
		return builder.build();
	}
	
	private void setLights(NotificationCompat.Builder builder) {
		// The LED is cyan, lit for 300 ms and then off for 1000 ms, repeating.
		int ledARGB = Color.CYAN;
		int ledOnMS = 300;  // 亮的時間
		int ledOffMS = 1000; // 灭的时间
		builder.setLights(ledARGB, ledOnMS, ledOffMS);
	}
	
	private int getExtraDefaults() {
		// 根据用户设置组合 DEFAULT_SOUND 和 DEFAULT_VIBRATE
		int defaults = 0;
		if (PreUtils.isDisturb(mContext)) {
			// 勿扰模式下不使用声音和振动
			defaults = 0;
		} else {
			// For example, sound on and vibrate off gives DEFAULT_SOUND alone; both off, or
			// do-not-disturb, gives 0.
			boolean bSet = PreUtils.getSoundNotification(mContext);
			if (bSet) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			LOGD(TAG, "getExtraDefaults() : sound -> " + bSet);
			bSet = PreUtils.getVibrateNotification(mContext);
			if (bSet) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			LOGD(TAG, "getExtraDefaults() : vibrate -> " + bSet);
		}
		return defaults;
	}
}
