/*
 * Feeds GCM registration and receive intents to PushService and checks what results: the
 * broadcasts the app gets, the service started to register again, and the notifications posted to
 * the status bar, including after a failed fetch.
 */
package re.notifica.push.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import re.notifica.BackEndTestCase;

public class PushServiceTest extends BackEndTestCase {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Test
	public void registrationResultsReachTheReceiver() {
		// The four intents cover a new registration id, an unregistration, an error handed to
		// onError and a recoverable error.
		gcm("REGISTRATION", "registration_id", "device-1");
		gcm("REGISTRATION", "unregistered", "device-1");
		gcm("REGISTRATION", "error", "INVALID_SENDER");
		// SERVICE_NOT_AVAILABLE is recoverable and onRecoverableError returns true here, so it
		// starts REGISTER and broadcasts nothing.
		gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");

		List<Intent> broadcasts = app.getBroadcastIntents();
		// Four intents in, three broadcasts out.
		assertEquals(3, broadcasts.size());
		assertEquals("re.notifica.intent.action.RegistrationFinished", broadcasts.get(0).getAction());
		assertEquals("device-1", broadcasts.get(0).getStringExtra("re.notifica.intent.extra.DeviceId"));
		assertEquals("re.notifica.intent.action.UnregistrationFinished", broadcasts.get(1).getAction());
		assertEquals("re.notifica.intent.action.Error", broadcasts.get(2).getAction());
		assertEquals("INVALID_SENDER", broadcasts.get(2).getStringExtra("re.notifica.intent.extra.ErrorMessage"));
		// The REGISTER service started for SERVICE_NOT_AVAILABLE; its "sender" is getSenderIds
		// joined with commas.
		Intent register = app.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("1234567890", register.getStringExtra("sender"));
	}

	@Test
	public void failedFetchOrMoreThanThreeActionsShowNoButtons() throws Exception {
		// Four actions, one more than the three this test's name allows buttons for.
		backEnd.putNotification("1", json("re.notifica.notification.Alert", 4, ""));
		gcm("RECEIVE", "alert", "1");
		// The back end holds no "missing", so it answers 404 and the fetch fails.
		gcm("RECEIVE", "alert", "missing");

		// Fetches finish asynchronously, so the test polls until both notifications are posted.
		await(() -> statusBar().size() == 2);
		// Notifications are looked up by tag, the notification id, with id 0.
		assertNull(statusBar().getNotification("1", 0).actions);
		// A failed fetch still posts a notification, with the alert text as its ticker.
		assertEquals("missing", statusBar().getNotification("missing", 0).tickerText);
		assertNull(statusBar().getNotification("missing", 0).actions);
	}
}
