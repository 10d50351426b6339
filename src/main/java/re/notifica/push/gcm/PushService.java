/*
 * Turns each GCM callback into a broadcast to the app's configured intent receiver: registration,
 * unregistration and errors are forwarded directly. Messages take a longer path. onMessage renames
 * the alert, id and sound keys into namespaced extras, acquires a shared static wake lock, and
 * asks Notificare to fetch the full notification by id. Whether that fetch succeeds or fails, the
 * callback runs generateNotification and then releases the wake lock. generateNotification first
 * broadcasts the received intent, then posts a status-bar notification whose tap, dismiss and
 * action buttons all broadcast back to the same receiver.
 */
package re.notifica.push.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.support.v4.app.NotificationCompat;

public class PushService extends GCMBaseIntentService {
	private static final String TAG = "PushService";

	private static final String WAKELOCK_KEY = "NOTIFICARE_SDK";
	/**
	 * The class object serves as the monitor guarding lazy creation of the single static wake lock
	 * that every message shares.
	 */
	private static final Object LOCK = PushService.class;
	private static PowerManager.WakeLock sWakeLock = null;

	@Override
	protected String[] getSenderIds(Context context) {
		// Only one sender id is returned, read from the "gcmSender" property; if that property is
		// absent the array holds null.
		String[] senderIds = new String[1];
		senderIds[0] = Notificare.shared().getProperties()
				.getProperty("gcmSender");

		return senderIds;
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError: " + errorId);

		// Errors reach the app only as a broadcast carrying the raw error id.
		Intent intent = new Intent(Notificare.shared().getApplicationContext(),
				Notificare.shared().getIntentReceiver());
		intent.setAction("re.notifica.intent.action.Error");
		intent.putExtra("re.notifica.intent.extra.ErrorMessage", errorId);

		sendBroadcast(intent);
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		Log.d(TAG, "onMessage: " + intent.getExtras().toString());

		Bundle extras = new Bundle();
		// Keys other than alert, id and sound are copied under their own names; every value is
		// read with getStringExtra, so an extra stored as a non-string type arrives as null.
		for (String key : intent.getExtras().keySet()) {
			if (key.equals("alert")) {
				extras.putString("re.notifica.intent.extra.Alert",
						intent.getStringExtra("alert"));
			} else if (key.equals("id")) {
				extras.putString("re.notifica.intent.extra.NotificationId",
						intent.getStringExtra("id"));
			} else if (key.equals("sound")) {
				extras.putString("re.notifica.intent.extra.Sound",
						intent.getStringExtra("sound"));
			} else {
				extras.putString(key, intent.getStringExtra(key));
			}
		}

		// Final so the fetch callbacks can later attach the fetched notification to this same
		// intent.
		final Intent broadcast = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
		broadcast.setAction("re.notifica.intent.action.NotificationReceived");
		broadcast.putExtras(extras);

		// The lock is created once and reused; each message acquires it here and exactly one
		// callback releases it, so acquires and releases pair up even when messages overlap, since
		// wake locks are reference counted by default.
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}
	
		sWakeLock.acquire();

		NotificareCallback<NotificareNotification> callback = new NotificareCallback<NotificareNotification>() {
			@Override
			public void onSuccess(NotificareNotification result) {
				Log.d(TAG, "Notification fetched");

				// Attaching the fetched notification is what lets generateNotification add action
				// buttons.
				broadcast.putExtra("re.notifica.intent.extra.Notification", result);
				generateNotification(context, broadcast);

				synchronized (LOCK) {
					if (sWakeLock != null) {
						sWakeLock.release();
					} else {
						Log.e(TAG, "Wakelock reference is null");
					}
				}
			}

			@Override
			public void onError(NotificareError e) {
				Log.e(TAG, "Error fetching notification", e);
				// On a failed fetch the notification is still shown, built only from the push
				// payload and therefore without action buttons.
				generateNotification(context, broadcast);

				synchronized (LOCK) {
					if (sWakeLock != null) {
						sWakeLock.release();
					} else {
						Log.e(TAG, "Wakelock reference is null");
					}
				}
			}
		};

		// The id comes from the payload's "id" key; if the push had none, null is passed.
		Notificare.shared().fetchNotification(broadcast.getStringExtra("re.notifica.intent.extra.NotificationId"), callback);
		// The receive event is logged as soon as the fetch starts, not after it completes.
		Notificare.shared().getEventLogger().logReceiveNotification(
				broadcast.getStringExtra("re.notifica.intent.extra.NotificationId"));
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered: " + registrationId);

		Intent intent = new Intent(Notificare.shared().getApplicationContext(),
				Notificare.shared().getIntentReceiver());
		intent.setAction("re.notifica.intent.action.RegistrationFinished");
		// The registration id is delivered to the app as the DeviceId extra.
		intent.putExtra("re.notifica.intent.extra.DeviceId", registrationId);

		sendBroadcast(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered: " + registrationId);

		Intent intent = new Intent(Notificare.shared().getApplicationContext(),
				Notificare.shared().getIntentReceiver());
		intent.setAction("re.notifica.intent.action.UnregistrationFinished");

		sendBroadcast(intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(TAG, "onDeletedMessages: " + total);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "onRecoverableError: " + errorId);

		// The retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	// ========================== Helper Methods =========================== //

	private void generateNotification(final Context context,
			final Intent intent) {
		// The first broadcast goes out with the NotificationReceived action; the action is changed
		// only after it is sent, on a copy that the later changes leave alone.
		sendBroadcast(new Intent(intent));

		// The app's own launcher icon becomes the small icon.
		int icon = context.getApplicationInfo().icon;
		long when = System.currentTimeMillis();

		// Create alert's pending intent
		intent.setAction("re.notifica.intent.action.NotificationOpened");
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these newer extras
		// instead of keeping the old ones.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				Notificare.shared().getNotificationSequence(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Create a delete intent for the notification
		Intent delIntent = new Intent(context,
				Notificare.shared().getIntentReceiver());
		delIntent.setAction("re.notifica.intent.action.NotificationDeleted");
		// Copying every extra gives the delete broadcast the same id, alert and fetched
		// notification as the tap broadcast.
		delIntent.putExtras(intent.getExtras());
		PendingIntent delPendingIntent = PendingIntent.getBroadcast(context,
				Notificare.shared().getNotificationSequence(), delIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Create the notification builder
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setAutoCancel(Notificare.shared().getAutoCancel())
				.setSmallIcon(icon)
				.setContentTitle(Notificare.shared().getApplicationName())
				.setContentText(
						intent.getStringExtra("re.notifica.intent.extra.Alert"))
				.setWhen(when).setContentIntent(pendingIntent)
				.setDeleteIntent(delPendingIntent)
				.setTicker(
						intent.getStringExtra("re.notifica.intent.extra.Alert"));

		// set actions, if any
		if (intent.hasExtra("re.notifica.intent.extra.Notification")) {
			// Only a fetched alert-type notification can carry buttons, and only when it has one
			// to three actions; four actions, for example, produce no buttons at all.
			NotificareNotification notification = intent
					.getParcelableExtra("re.notifica.intent.extra.Notification");

			if (notification != null
					&& NotificareNotification.TYPE_ALERT
							.equals(notification.getType())) {
				ArrayList<NotificareAction> actions = notification.getActions();

				if (actions != null && actions.size() > 0
						&& actions.size() <= 3) {
					for (NotificareAction action : actions) {
						Intent actionIntent = new Intent(context, Notificare
								.shared().getIntentReceiver());
						actionIntent
								.setAction("re.notifica.intent.action.NotificationOpened");
						actionIntent.putExtra(
								"re.notifica.intent.extra.Action", action);
						// Each button's intent carries its own action object plus all of the
						// notification's extras.
						actionIntent.putExtras(intent.getExtras());

						// An icon of 0 adds the button without an icon.
						mBuilder.addAction(0, action.getLabel(),
								PendingIntent.getBroadcast(context, Notificare
										.shared().getNotificationSequence(),
										actionIntent,
										PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}
			}
		}

		// set sound
		String sound = intent.getStringExtra("re.notifica.intent.extra.Sound");
		// "default" selects the system default sound; any other value is looked up as a raw
		// resource name, and an unknown name yields id 0, so no sound is set.
		if (sound != null) {
			if (sound.equals("default")) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				int soundResource = context.getResources().getIdentifier(
						intent.getStringExtra("re.notifica.intent.extra.Sound"),
						"raw", context.getPackageName());
				if (soundResource != 0) {
					mBuilder.setSound(Uri.parse("android.resource://"
							+ context.getPackageName() + "/" + soundResource));
				}
			}
		}

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The tag is the notification id with a fixed numeric id 0, so a second push with the same
		// id replaces the earlier notification rather than adding another.
		mNotificationManager.notify(
				intent.getStringExtra("re.notifica.intent.extra.NotificationId"),
				0, mBuilder.build());
	}
}
