/*
 * Holds the SDK's shared state in one instance: the application context and properties that launch
 * loads, the receiver class the app sets, an event logger and a notification counter. launch must
 * run before getApplicationName, which reads the stored context. request needs the apiUrl
 * property, which launch loads or a test sets directly. request runs send on a background thread
 * and turns its answer into a JSONObject, or any failure into a NotificareError, then hands either
 * to the callback on the main thread; fetchNotification builds on it by parsing the object into a
 * NotificareNotification.
 */
package re.notifica;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import re.notifica.model.NotificareNotification;

/** The SDK's singleton, started by the app with launch. */
public class Notificare {

	private static final String TAG = Notificare.class.getSimpleName();

	/**
	 * Created when the class loads, so shared() returns this same object every time.
	 */
	private static final Notificare INSTANCE = new Notificare();

	/**
	 * Starts empty; if the asset fails to load, apiUrl stays unset, so send's URL begins with
	 * "null" and each request ends in onError.
	 */
	private final Properties properties = new Properties();
	private final NotificareEventLogger eventLogger = new NotificareEventLogger();
	private Context applicationContext;
	private Class<?> intentReceiver;
	private int notificationSequence = 0;

	public static Notificare shared() {
		return INSTANCE;
	}

	/** Keeps the application context and loads the app's asset notificare.properties. */
	public void launch(Context context) {
		// Keeping the application context rather than the one passed in means an Activity handed
		// to launch is not held by this long-lived singleton.
		applicationContext = context.getApplicationContext();
		try {
			InputStream in = applicationContext.getAssets().open("notificare.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			// Load failures are only logged; launch still returns normally, with whatever
			// properties were read.
			Log.e(TAG, "error loading notificare.properties", e);
		}
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public Properties getProperties() {
		return properties;
	}

	public Class<?> getIntentReceiver() {
		return intentReceiver;
	}

	public void setIntentReceiver(Class<?> intentReceiver) {
		this.intentReceiver = intentReceiver;
	}

	public NotificareEventLogger getEventLogger() {
		return eventLogger;
	}

	public String getApplicationName() {
		// Reads applicationContext, which stays null until launch has run.
		return applicationContext.getPackageManager()
				.getApplicationLabel(applicationContext.getApplicationInfo()).toString();
	}

	public boolean getAutoCancel() {
		return true;
	}

	/**
	 * Synchronized so concurrent callers never get the same value; post-increment hands out 0
	 * first, then 1, 2 and on.
	 */
	public synchronized int getNotificationSequence() {
		return notificationSequence++;
	}

	public void fetchNotification(String id, final NotificareCallback<NotificareNotification> callback) {
		request("GET", "/notifications/" + id, new NotificareCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					// The constructor throws when "id" or "type" is absent, for example on the
					// "{}" that send returns for an empty answer, and that becomes onError.
					callback.onSuccess(new NotificareNotification(result));
				} catch (JSONException e) {
					callback.onError(new NotificareError("Invalid notification: " + e.getMessage(), e));
				}
			}

			@Override
			public void onError(NotificareError error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Sends a request, with the body's name and value pairs as JSON, off the main thread; its JSON
	 * answer, or why it failed, goes to the callback on the main thread.
	 */
	public void request(final String method, final String path,
			final NotificareCallback<JSONObject> callback, final String... body) {
		// The result is typed Object so one value carries either the parsed answer or the error
		// across to onPostExecute.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return new JSONObject(send(method, path, body));
				} catch (Exception e) {
					// Any failure, HTTP errors included, is reported as, for example, "POST
					// /replies failed: ..." with the cause kept.
					return new NotificareError(method + " " + path + " failed: " + e.getMessage(), e);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof NotificareError) {
					callback.onError((NotificareError) result);
				} else {
					callback.onSuccess((JSONObject) result);
				}
			}
		}.execute();
	}

	private String send(String method, String path, String... body) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(properties.getProperty("apiUrl") + path)
				.openConnection();
		try {
			connection.setRequestMethod(method);
			if (body.length > 0) {
				JSONObject json = new JSONObject();
				// body holds name, value, name, value: ("notification", "1", "label", "Action 0")
				// gives {"notification":"1","label":"Action 0"}. A repeated name keeps its last
				// value; an odd count makes body[i + 1] throw, which request reports through
				// onError.
				for (int i = 0; i < body.length; i += 2) {
					json.put(body[i], body[i + 1]);
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(json.toString().getBytes("UTF-8"));
				out.close();
			}
			// The "\A" delimiter makes the whole stream one token; an empty answer has no token
			// and yields "{}".
			Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			return answer.hasNext() ? answer.next() : "{}";
		} finally {
			// Runs on success and on failure alike.
			connection.disconnect();
		}
	}
}
