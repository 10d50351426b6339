/*
 * Runs the action whose type is "re.notifica.action.Reply": it posts the notification's id and the
 * action's label to /replies, and on success passes back the same notification it was built with.
 */
package re.notifica.action;

import android.content.Context;

import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.ui.NotificationAction;

/** Sends the chosen action back to the back end. */
public class Reply extends NotificationAction {

	public Reply(Context context, NotificareNotification notification, NotificareAction action) {
		super(context, notification, action);
	}

	@Override
	public boolean handleAction(final NotificareCallback<NotificareNotification> callback) {
		// For notification "1" and label "Action 0", the body is
		// {"notification":"1","label":"Action 0"}.
		Notificare.shared().request("POST", "/replies", new NotificareCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				callback.onSuccess(notification);
			}

			@Override
			public void onError(NotificareError error) {
				callback.onError(error);
			}
		}, "notification", notification.getId(), "label", action.getLabel());
		// Returns true as soon as the request is queued; the outcome reaches the callback later,
		// on the main thread.
		return true;
	}
}
