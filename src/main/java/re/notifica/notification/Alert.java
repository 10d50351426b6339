package re.notifica.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import re.notifica.ui.NotificationFragment;

/** Shows the message; the fallback for a type that names no NotificationFragment. */
public class Alert extends NotificationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView message = new TextView(inflater.getContext());
		// Needs setNotification first; without arguments, getNotification throws a
		// NullPointerException.
		message.setText(getNotification().getMessage());
		return message;
	}
}
