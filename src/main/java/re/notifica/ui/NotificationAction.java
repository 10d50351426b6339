package re.notifica.ui;

import android.content.Context;

import re.notifica.NotificareCallback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;

/**
 * Runs one action of a notification; the action's type names the subclass.
 */
public abstract class NotificationAction {

	/**
	 * Reply posts the notification's id with the action's label.
	 */
	protected final Context context;
	protected final NotificareNotification notification;
	protected final NotificareAction action;

	/**
	 * Only stores its arguments; the work starts in handleAction.
	 */
	public NotificationAction(Context context, NotificareNotification notification, NotificareAction action) {
		this.context = context;
		this.notification = notification;
		this.action = action;
	}

	/** @return true once the action is under way; its result goes to the callback. */
	public abstract boolean handleAction(NotificareCallback<NotificareNotification> callback);
}
