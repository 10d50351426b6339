/*
 * Opens ExampleApp's Screen with a parsed notification and drives its dialog, options menu and
 * actions against a local back end. The first test follows a push from arrival through the tap to
 * a reply; the others cover OK and Cancel, actions run from the options menu, recreation, and
 * failed or unknown actions.
 */
package re.notifica.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import re.notifica.BackEndTestCase;
import re.notifica.R;
import re.notifica.model.NotificareNotification;
import re.notifica.example.ExampleApp.Screen;

public class NotificationContainerFragmentTest extends BackEndTestCase {

	private static final String ALERT = "re.notifica.notification.Alert";
	private static final String OTHER = "re.notifica.notification.Web";
	private static final String REPLY = "re.notifica.action.Reply";

	/**
	 * The extra holds the notification built from the shared JSON helper; setup runs the activity
	 * through to resumed.
	 */
	private static ActivityController<Screen> open(String type, int actions, String actionType) throws Exception {
		return Robolectric.buildActivity(Screen.class, new Intent().putExtra("re.notifica.intent.extra.Notification",
				new NotificareNotification(new JSONObject(json(type, actions, actionType))))).setup();
	}

	/**
	 * Idling the main looper lets work the click posted run before the test checks.
	 */
	private static void click(int button) {
		((AlertDialog) getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Item indices follow the actions, with Cancel at the end.
	 */
	private static void choose(int item) {
		shadowOf((AlertDialog) getLatestDialog()).clickOnItem(item);
	}

	/**
	 * Reads all text under the content view, i.e. the message the notification's fragment shows.
	 */
	private static String text(Screen screen) {
		return shadowOf((View) screen.findViewById(android.R.id.content)).innerText();
	}

	/** The example app: a push arrives, is tapped, opens, and an action runs. Prints each step. */
	@Test
	public void exampleAppOpensAPushAndReplies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getApplicationName reads this label, so it becomes the status-bar title checked below.
		app.getApplicationInfo().nonLocalizedLabel = "Example";
		// One Reply action, so the status bar and the dialog each offer "Action 0".
		backEnd.putNotification("1", json(ALERT, 1, REPLY));
		gcm("RECEIVE", "alert", "1");
		await(() -> statusBar().size() == 1);
		Intent received = shadowOf(app).getBroadcastIntents().get(0);
		Notification notification = statusBar().getNotification("1", 0);
		System.out.println("receiver got " + received + received.getExtras() + "; status bar shows " + notification);
		assertEquals("re.notifica.intent.action.NotificationReceived", received.getAction());
		assertEquals("1", received.getStringExtra("re.notifica.intent.extra.NotificationId"));
		assertEquals("Example", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Action 0", notification.actions[0].title);
		// Tapping the notification and choosing its action must fire different intents.
		assertNotSame(notification.contentIntent, notification.actions[0].actionIntent);
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
		assertEquals("re.notifica.intent.action.NotificationDeleted",
				shadowOf(notification.deleteIntent).getSavedIntent().getAction());
		// The event logger posts asynchronously, so the test polls for the exact body it sends to
		// /events.
		await(() -> backEnd.getPosts().contains(
				"/events {\"notification\":\"1\",\"type\":\"re.notifica.event.notification.Receive\"}"));

		// Sending the tap intent and idling delivers the opened broadcast to Receiver, which
		// starts Screen; the test then builds Screen from that started intent.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Screen screen = Robolectric.buildActivity(Screen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		System.out.println("tapped; the screen shows " + text(screen));
		assertEquals("Hello", text(screen));

		// Choosing the first action shows a progress dialog while the reply is under way.
		choose(0);
		assertTrue(getLatestDialog() instanceof ProgressDialog);
		// On success the screen finishes and shows the "Done" toast.
		await(screen::isFinishing);
		System.out.println("chose Action 0: " + backEnd.getPosts() + ", toast " + ShadowToast.getTextOfLatestToast());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(backEnd.getPosts().contains("/replies {\"notification\":\"1\",\"label\":\"Action 0\"}"));
	}

	@Test
	public void okOrCancelClosesOnlyAnAlert() throws Exception {
		// An alert with no actions gets OK and Cancel, and either one finishes the screen.
		Screen screen = open(ALERT, 0, REPLY).get();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		screen = open(ALERT, 0, REPLY).get();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());

		// The Web type names no fragment here, so Alert shows the message, and OK leaves a
		// non-alert screen open.
		screen = open(OTHER, 0, REPLY).get();
		assertEquals("Hello", text(screen));
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void otherTypeRunsItsActionsFromTheOptionsMenu() throws Exception {
		// With two actions the screen shows a toast pointing to them and lists them in the options
		// menu.
		Screen screen = open(OTHER, 2, REPLY).get();
		assertEquals(screen.getString(R.string.notificare_notification_has_action), ShadowToast.getTextOfLatestToast());
		Menu menu = new RoboMenu(screen);
		// Builds the options menu into a RoboMenu so the test can see and select its items.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals(2, menu.size());

		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		await(screen::isFinishing);
		// Exactly one post: opening the screen directly sends no receive event.
		assertEquals("[/replies {\"notification\":\"1\",\"label\":\"Action 1\"}]", backEnd.getPosts().toString());
	}

	@Test
	public void recreatedScreenKeepsItsNotificationAndOneDialog() throws Exception {
		// After recreation the message is still shown, because the notification lives in fragment
		// arguments.
		assertEquals("Hello", text(open(ALERT, 1, REPLY).recreate().get()));
		// distinct counts each dialog once, so a second dialog left behind by recreation would
		// fail this.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
	}

	@Test
	public void failedOrUnknownActionKeepsTheScreen() throws Exception {
		// No handler class matches this action type, so choosing it shows no progress dialog.
		open(ALERT, 1, "re.notifica.action.Missing");
		choose(0);
		assertFalse(getLatestDialog() instanceof ProgressDialog);

		// With the back end stopped, the POST fails and request's error message reaches the toast.
		backEnd.stop();
		Screen screen = open(ALERT, 1, REPLY).get();
		choose(0);
		// The progress dialog closes once the error arrives.
		await(() -> !getLatestDialog().isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("POST /replies failed"));
		assertFalse(screen.isFinishing());
	}
}
