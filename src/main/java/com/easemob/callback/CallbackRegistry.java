/*
 * Turns texts into Android notifications through one private notify path. That path does nothing
 * while EaseMob's notification flag is off, and uses its sound and vibrate flags. showNotification
 * uses the caller's id and the current time; onPushReceived uses a fixed id and the push's own
 * send time.
 */
package com.easemob.callback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.easemob.EaseMob;

/**
 * Shows pushes to the user as Android notifications.
 */
public class CallbackRegistry {
	/**
	 * On API 26 and later, notify creates this channel on every call; creating an existing channel
	 * again leaves it in place.
	 */
	private static final String CHANNEL_ID = "easemob_push";
	/**
	 * All pushes share this id, so each new push replaces the notification of the previous one.
	 */
	private static final int PUSH_NOTIFY_ID = 2999;
	private static final CallbackRegistry instance = new CallbackRegistry();

	public static CallbackRegistry getInstance() {
		return instance;
	}

	public void showNotification(int id, String text) {
		notify(id, text, System.currentTimeMillis());
	}

	/**
	 * A push that reached a logged-in chat user, shown with the time it was sent.
	 */
	public void onPushReceived(long when, String text) {
		notify(PUSH_NOTIFY_ID, text, when);
	}

	private void notify(int id, String text, long when) {
		if (!EaseMob.getNotificationEnable()) {
			return;
		}
		Context context = EaseMob.applicationContext;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// With sound on and vibrate off, the defaults are DEFAULT_SOUND alone; with both off they
		// are 0 and the notification is silent.
		int defaults = (EaseMob.getNoticedBySound() ? Notification.DEFAULT_SOUND : 0)
				| (EaseMob.getNoticedByVibrate() ? Notification.DEFAULT_VIBRATE : 0);
		// The title is the app's label, and auto-cancel removes the notification when it is
		// tapped.
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text).setWhen(when).setShowWhen(true).setDefaults(defaults).setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
