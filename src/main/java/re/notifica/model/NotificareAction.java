/*
 * Holds an action's type and label read from JSON, and writes them to and reads them from a Parcel
 * in that order, so actions can travel inside a parceled notification.
 */
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** An action on a notification; its type is the class name of its handler. */
public class NotificareAction implements Parcelable {

	private final String type;
	private final String label;

	public NotificareAction(JSONObject json) {
		// optString gives "" for an absent key, so an action without type or label still builds.
		type = json.optString("type");
		label = json.optString("label");
	}

	/**
	 * Reads in the same order writeToParcel writes; changing one order without the other swaps
	 * type and label.
	 */
	private NotificareAction(Parcel in) {
		type = in.readString();
		label = in.readString();
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(label);
	}

	/**
	 * Parcelable requires this field; NotificareNotification passes it to readTypedList to rebuild
	 * its actions.
	 */
	public static final Parcelable.Creator<NotificareAction> CREATOR = new Parcelable.Creator<NotificareAction>() {
		@Override
		public NotificareAction createFromParcel(Parcel in) {
			return new NotificareAction(in);
		}

		@Override
		public NotificareAction[] newArray(int size) {
			return new NotificareAction[size];
		}
	};
}
