package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved state that keeps the super state it was written with.
 */
public class ParcelState implements Parcelable {
    public static final Parcelable.Creator CREATOR = new StateCreator(1);
    public final Parcelable superState;

    public ParcelState(Parcel parcel, ClassLoader classLoader) {
        this.superState = parcel.readParcelable(classLoader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }
}
