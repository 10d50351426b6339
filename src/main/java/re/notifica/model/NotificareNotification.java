/*
 * Builds a notification from the back end's JSON and parcels it, so it can ride in Bundles such as
 * intent extras and fragment or dialog arguments. Parsing requires "id" and "type" but treats
 * "message" and "actions" as optional. The Parcel constructor and writeToParcel must keep the same
 * field order, with the actions last.
 */
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A notification; its type is the class name of the fragment that shows it. */
public class NotificareNotification implements Parcelable {

	/**
	 * NotificationDialog compares the type with this value to choose a list of actions over OK and
	 * Cancel.
	 */
	public static final String TYPE_ALERT = "re.notifica.notification.Alert";

	private final String id;
	private final String type;
	private final String message;
	/**
	 * Final and filled only while constructing; getActions hands out this same list, not a copy.
	 */
	private final ArrayList<NotificareAction> actions = new ArrayList<NotificareAction>();

	public NotificareNotification(JSONObject json) throws JSONException {
		// getString throws JSONException when "id" or "type" is absent; optString makes a missing
		// message "".
		id = json.getString("id");
		type = json.getString("type");
		message = json.optString("message");
		JSONArray jsonActions = json.optJSONArray("actions");
		// The null check in the loop condition turns an absent "actions" into an empty list; an
		// element that is not an object throws JSONException.
		for (int i = 0; jsonActions != null && i < jsonActions.length(); i++) {
			actions.add(new NotificareAction(jsonActions.getJSONObject(i)));
		}
	}

	private NotificareNotification(Parcel in) {
		id = in.readString();
		type = in.readString();
		message = in.readString();
		// Appends into the list the field initializer already created, so the rebuilt notification
		// has exactly the actions that were written.
		in.readTypedList(actions, NotificareAction.CREATOR);
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<NotificareAction> getActions() {
		return actions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		dest.writeString(message);
		dest.writeTypedList(actions);
	}

	public static final Parcelable.Creator<NotificareNotification> CREATOR = new Parcelable.Creator<NotificareNotification>() {
		@Override
		public NotificareNotification createFromParcel(Parcel in) {
			return new NotificareNotification(in);
		}

		@Override
		public NotificareNotification[] newArray(int size) {
			return new NotificareNotification[size];
		}
	};
}
