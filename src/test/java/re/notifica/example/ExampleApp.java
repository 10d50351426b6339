/*
 * Sets up the example application the tests run in: startup launches the SDK and registers
 * Receiver as its intent receiver. Receiver reacts only to an opened notification, by starting
 * Screen with the broadcast's extras. Screen puts a NotificationContainerFragment into its content
 * view once, on first creation.
 */
package re.notifica.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import re.notifica.Notificare;
import re.notifica.ui.NotificationContainerFragment;

/** Starts the SDK and hands in its receiver, which opens the screen of a tapped notification. */
public class ExampleApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Notificare.shared().launch(this);
		Notificare.shared().setIntentReceiver(Receiver.class);
	}

	public static class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Other broadcasts, such as NotificationReceived, are ignored.
			if ("re.notifica.intent.action.NotificationOpened".equals(intent.getAction())) {
				// A receiver's context is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK; the extras carry the notification on to the container.
				context.startActivity(new Intent(context, Screen.class).putExtras(intent.getExtras())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}

	public static class Screen extends FragmentActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// After recreation the fragment manager restores the container itself, so adding
			// another here would stack a second one.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new NotificationContainerFragment()).commit();
			}
		}
	}
}
