/*
 * Posts a receive event for a notification id through Notificare.request; the outcome is only
 * written to the log, with no retry.
 */
package re.notifica;

import android.util.Log;

import org.json.JSONObject;

/** Reports what happens to notifications to the back end. */
public class NotificareEventLogger {

	private static final String TAG = NotificareEventLogger.class.getSimpleName();

	public void logReceiveNotification(String notificationId) {
		// The pairs become the body
		// {"notification":id,"type":"re.notifica.event.notification.Receive"}, sent to /events.
		Notificare.shared().request("POST", "/events", new NotificareCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				Log.d(TAG, "Event logged");
			}

			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "Error logging event", error);
			}
		}, "notification", notificationId, "type", "re.notifica.event.notification.Receive");
	}
}
