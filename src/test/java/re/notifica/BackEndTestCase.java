package re.notifica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

import re.notifica.backend.BackEnd;
import re.notifica.push.gcm.PushService;

/** Each test runs in the example app, with the back-end stand-in as its apiUrl. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackEndTestCase {

	protected BackEnd backEnd;

	@Before
	public void startBackEnd() throws Exception {
		// Port 0 takes a free port for each test, so tests never share a back end.
		backEnd = new BackEnd(0);
		// This overrides whatever launch loaded from notificare.properties.
		Notificare.shared().getProperties().setProperty("apiUrl", backEnd.getUrl());
	}

	@After
	public void stopBackEnd() {
		backEnd.stop();
	}

	/** Notification "1", with the message "Hello" and actions "Action 0" and on. */
	protected static String json(String type, int actions, String actionType) {
		// json("T", 2, "A") gives two actions of type "A", labelled "Action 0" and "Action 1".
		StringBuilder json = new StringBuilder("{\"id\":\"1\",\"type\":\"" + type
				+ "\",\"message\":\"Hello\",\"actions\":[");
		for (int i = 0; i < actions; i++) {
			json.append(i > 0 ? "," : "").append("{\"type\":\"" + actionType + "\",\"label\":\"Action " + i + "\"}");
		}
		return json.append("]}").toString();
	}

	/** Hands GCM's intent to PushService; the value is also its id. */
	protected static void gcm(String action, String key, String value) {
		// The value is sent again as "id", so gcm("RECEIVE", "alert", "1") delivers alert "1" for
		// notification "1".
		Robolectric.buildIntentService(PushService.class, new Intent("com.google.android.c2dm.intent." + action)
				.putExtra(key, value).putExtra("id", value).putExtra("sound", "default")).create().handleIntent();
	}

	protected static ShadowNotificationManager statusBar() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	/** Runs the main looper until the condition holds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms (about 5 s); after that, the assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runs queued main-thread work, such as AsyncTask's onPostExecute, which the paused
			// looper holds back.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
