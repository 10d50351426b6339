package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import re.notifica.model.NotificareNotification;

/**
 * The fragment that shows one type of notification; the type names its subclass.
 */
public abstract class NotificationFragment extends Fragment {

	private static final String ARGUMENT_NOTIFICATION = "re.notifica.ui.fragment.Notification";

	// Kept in the arguments, which a fragment recreated after a restore still has.
	public void setNotification(NotificareNotification notification) {
		// Must run before the fragment is added, because setArguments throws once it is active.
		Bundle args = new Bundle();
		args.putParcelable(ARGUMENT_NOTIFICATION, notification);
		setArguments(args);
	}

	protected NotificareNotification getNotification() {
		return getArguments().getParcelable(ARGUMENT_NOTIFICATION);
	}
}
