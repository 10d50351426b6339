/*
 * Stand-in for Google's GCM client library, which no registry serves: hands GCM's documented
 * REGISTRATION and RECEIVE intents to the subclass's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** True registers again; false hands the error to onError. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String error = intent.getStringExtra("error");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		} else if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			return;
		} else if (intent.hasExtra("registration_id")) {
			onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (intent.hasExtra("unregistered")) {
			onUnregistered(context, intent.getStringExtra("unregistered"));
		} else if ("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error)) {
			// Unlike the GCM library, which on this error schedules the retry through AlarmManager
			// after a backoff delay, this stub starts the REGISTER service at once.
			context.startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf")
					.putExtra("sender", TextUtils.join(",", getSenderIds(context))));
		} else {
			onError(context, error);
		}
	}
}
