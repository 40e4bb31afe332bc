package zensaren;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The time information of one file of the play list, filled by P2PSClient.getFileTimeInfo and
 * handed through IP2PSRemote.getFileTimeInfo. No caller reads a field of it yet, so it carries none.
 */
public class FileTimeInfo implements Parcelable {
	public static final Parcelable.Creator<FileTimeInfo> CREATOR = new Parcelable.Creator<FileTimeInfo>() {
		@Override
		public FileTimeInfo createFromParcel(Parcel in) {
			// Nothing is written, so nothing is read and the parcel is left as it is.
			return new FileTimeInfo();
		}

		@Override
		public FileTimeInfo[] newArray(int size) {
			return new FileTimeInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// 0: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
