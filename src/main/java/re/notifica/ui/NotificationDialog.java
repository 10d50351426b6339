/*
 * Shows a notification's dialog from the parceled copy in its arguments: an alert with actions
 * becomes a list of their labels plus Cancel, and every other case becomes an OK and Cancel
 * message. Every click is forwarded to the parent fragment, so the dialog must be shown as a child
 * of a NotificationContainerFragment.
 */
package re.notifica.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;

/** An alert lists its actions; anything else asks OK or Cancel. Clicks go to the container. */
public class NotificationDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String ARGUMENT_NOTIFICATION = "re.notifica.ui.dialog.Notification";

	/**
	 * Keeping the notification in the arguments lets a dialog the system recreates rebuild itself
	 * in onCreateDialog.
	 */
	public static NotificationDialog newInstance(NotificareNotification notification) {
		NotificationDialog dialog = new NotificationDialog();
		Bundle args = new Bundle();
		args.putParcelable(ARGUMENT_NOTIFICATION, notification);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		NotificareNotification notification = getArguments().getParcelable(ARGUMENT_NOTIFICATION);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ArrayList<NotificareAction> actions = notification.getActions();

		// Both must hold; an alert without actions falls through to OK and Cancel.
		if (NotificareNotification.TYPE_ALERT.equals(notification.getType()) && actions.size() > 0) {
			// One last item, past the actions, closes.
			String[] items = new String[actions.size() + 1];
			for (int i = 0; i < actions.size(); i++) {
				items[i] = actions.get(i).getLabel();
			}
			// With two actions the items are "Action 0", "Action 1" and Cancel, so Cancel arrives
			// in onClick as index 2, equal to actions.size().
			items[actions.size()] = getString(android.R.string.cancel);
			return builder.setTitle(notification.getMessage()).setItems(items, this).create();
		}
		return builder.setMessage(notification.getMessage()).setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Throws ClassCastException if the parent is another kind of fragment.
		NotificationContainerFragment container = (NotificationContainerFragment) getParentFragment();
		// BUTTON_POSITIVE and BUTTON_NEGATIVE are negative, while list clicks give indices from 0,
		// so the two kinds never collide.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			container.onDialogOkClick();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			container.onDialogCancelClick();
		} else {
			// which is the list index, the Cancel item included.
			container.onDialogActionClick(which);
		}
	}
}
