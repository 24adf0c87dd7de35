/*
 * Parcelable creator whose kind selects the type. Kind 0 returns the empty saved-state singleton.
 * Any other kind builds a ParcelState from the parcel, passing along the class loader when one is
 * given.
 */
package app.webview;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public StateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new EmptySavedState[size];
            default:
                return new ParcelState[size];
        }
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                // The empty state must have been written with a null super state, and a non-null
                // one throws IllegalStateException instead of being dropped.
                if (parcel.readParcelable(null) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return EmptySavedState.EMPTY;
            default:
                // With no loader supplied, null is passed on to ParcelState.
                return new ParcelState(parcel, null);
        }
    }

    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (this.kind) {
            case 0:
                if (parcel.readParcelable(classLoader) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return EmptySavedState.EMPTY;
            default:
                return new ParcelState(parcel, classLoader);
        }
    }
}
