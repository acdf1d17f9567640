package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A suggested coupon text. It reaches the add coupon screen as the "suggestion" extra; its id is
 * sent back as suggestion_id.
 */
public class Suggestion implements Parcelable {

	private String id;
	private String content;

	public Suggestion(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void readFromParcel(Parcel in) {
		id = in.readString();
		content = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(content);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Suggestion createFromParcel(Parcel source) {
			return new Suggestion(source);
		}

		@Override
		public Suggestion[] newArray(int size) {
			return new Suggestion[size];
		}

	};

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
}
