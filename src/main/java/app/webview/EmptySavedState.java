package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The saved state that has no super state; EMPTY is its only instance.
 */
public final class EmptySavedState implements Parcelable {
    public static final EmptySavedState EMPTY = new EmptySavedState();
    public static final Parcelable.Creator CREATOR = new StateCreator(0);

    private EmptySavedState() {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(null, flags);
    }
}
