/*
 * A Parcelable carrier of a type code, a value and a message, used for crossing process
 * boundaries. The private Parcel constructor must read in the same order, int, int, string, in
 * which writeToParcel writes, or the fields shift.
 */
package com.Evtatro.tvservice;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBEvent implements Parcelable {
	public int type;
	public int value;
	public String msg;

	public DVBEvent() {
	}

	private DVBEvent(Parcel in) {
		type = in.readInt();
		value = in.readInt();
		msg = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(value);
		dest.writeString(msg);
	}

	public static final Parcelable.Creator<DVBEvent> CREATOR = new Parcelable.Creator<DVBEvent>() {
		public DVBEvent createFromParcel(Parcel in) {
			return new DVBEvent(in);
		}

		public DVBEvent[] newArray(int size) {
			return new DVBEvent[size];
		}
	};
}
