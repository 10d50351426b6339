/*
 * Shows a notification inside its host activity. On first creation it reads the notification from
 * the activity intent, opens a dialog, and adds a child fragment whose class is named by the
 * notification's type, falling back to Alert. Actions come either from the dialog or, for
 * non-alert types, from an overflow menu. A chosen action runs by reflectively building the
 * handler class named by the action's type. The notification is saved to instance state, so a
 * recreated fragment restores it without showing the dialog again or re-adding the child.
 */
package re.notifica.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.notification.Alert;

public class NotificationContainerFragment extends Fragment {

	private static final String TAG = NotificationContainerFragment.class
			.getSimpleName();

	private static final String SAVED_INSTANCE_NOTIFICATION = "re.notifica.ui.fragment.Notification";

	private NotificareNotification notification;

	public NotificationContainerFragment() {
	}

	private void showDialog() {
		// Only called on first creation; a restored fragment skips it.
		NotificationDialog dialog = NotificationDialog.newInstance(notification);
		dialog.show(getChildFragmentManager(), "dialog");
	}

	public void onDialogOkClick() {
		Log.d(TAG, "OK click!");

		// Only alert-type notifications close the activity; other types keep the activity open so
		// their content fragment stays visible.
		if (notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
			getActivity().finish();
		}
	}

	public void onDialogCancelClick() {
		Log.d(TAG, "Cancel click!");

		if (notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
			getActivity().finish();
		}
	}

	/**
	 * Handle a click on an action of the dialog.
	 * 
	 * @param which
	 *            - the index of the selected action.
	 */
	public void onDialogActionClick(int which) {
		Log.d(TAG, "Action click " + which);

		ArrayList<NotificareAction> actions = notification.getActions();

		// An index at or past the end of the list, e.g. which 2 with two actions, finishes the
		// activity instead of running an action.
		if (which >= actions.size()) {
			getActivity().finish();
		} else {
			handleAction(which);
		}
	}

	/**
	 * Handle the selected action.
	 * 
	 * @param index
	 *            - the index of the selected action.
	 * @return true if the action was successfully handled.
	 */
	private boolean handleAction(int index) {
		NotificareAction action = notification.getActions().get(index);

		try {
			// The action's type must be a class name with a (Context, NotificareNotification,
			// NotificareAction) constructor that implements NotificationAction; any failure is
			// logged and the method returns false.
			Class<?> actionClass = Class.forName(action.getType());
			Constructor<?> ctor = actionClass.getConstructor(Context.class,
					NotificareNotification.class, NotificareAction.class);
			final NotificationAction actionHandler = (NotificationAction) ctor
					.newInstance(getActivity(), notification, action);

			// The progress dialog is not cancelable and stays up until one of the callbacks
			// dismisses it.
			final ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setTitle(R.string.notificare_action_progress);
			progress.setCancelable(false);
			progress.show();

			// Returns the handler's own result; success finishes the activity, while an error
			// leaves it open so the user can try again.
			return actionHandler.handleAction(new NotificareCallback<NotificareNotification>() {
				@Override
				public void onSuccess(NotificareNotification result) {
					progress.dismiss();
					Toast.makeText(getActivity(),
							R.string.notificare_action_success,
							Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}

				@Override
				public void onError(NotificareError e) {
					progress.dismiss();
					Toast.makeText(getActivity(), e.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "error instantiating Action Handler", e);
		}

		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		ArrayList<NotificareAction> actions = notification.getActions();
		for (int i = 0; i < actions.size(); i++) {
			NotificareAction action = actions.get(i);
			
			// The item's id and order both equal the action's index, which is how
			// onOptionsItemSelected maps the item back through getOrder.
			MenuItem menuItem = menu
					.add(Menu.NONE, i, i, action.getLabel());
			MenuItemCompat.setShowAsAction(menuItem,
					MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleAction(item.getOrder());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(SAVED_INSTANCE_NOTIFICATION, notification);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// get the notification object
		if (savedInstanceState != null) {
			notification = savedInstanceState
					.getParcelable(SAVED_INSTANCE_NOTIFICATION);
		} else {
			notification = getActivity().getIntent().getParcelableExtra(
					"re.notifica.intent.extra.Notification");

			showDialog();
		}
		
		// Alerts present their actions in the dialog, so the overflow menu is enabled only for
		// other types that have actions.
		if (!notification.getType().equals(NotificareNotification.TYPE_ALERT) 
				&& notification.getActions().size() > 0) {
			setHasOptionsMenu(true);
			Toast.makeText(getActivity(), 
					R.string.notificare_notification_has_action, 
					Toast.LENGTH_LONG).show();
		}

		// create child fragment's container
		FrameLayout layout = new FrameLayout(inflater.getContext());
		// A fixed id gives the child transaction a container to target; the transaction runs only
		// on first creation, because the fragment manager restores children itself.
		layout.setId(257);

		if (savedInstanceState == null) {
			NotificationFragment fragment = null;

			// instantiate the proper fragment and set the notification
			try {
				// The type string must name a fragment class with a public no-argument
				// constructor.
				Class<?> fragmentClass = Class.forName(notification.getType());
				Constructor<?> ctor = fragmentClass.getConstructor();
				fragment = (NotificationFragment) ctor.newInstance();
			} catch (Exception e) {
				Log.e(TAG, "error instantiating Fragment Builder", e);
			}

			// fall back to alert if something goes wrong
			if (fragment == null || !(fragment instanceof NotificationFragment)) {
				Log.e(TAG, "could not instantiate Fragment Builder");
				
				fragment = new Alert();
			}

			fragment.setNotification(notification);

			getChildFragmentManager().beginTransaction()
					.add(layout.getId(), fragment).commit();
		}
		
		// Handle a touch on the background, so we can try and close the ActionBar's options menu, in case
		// touching the background put it into view by accident.
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getActivity().closeOptionsMenu();
				// Returning false leaves the touch unconsumed, so the closed menu does not block
				// normal handling.
				return false;
			}
		});

		return layout;
	}
}
