package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.button.CheckableSavedState;

/**
 * Saved-state creator selected by type. Type 7, the button's checkable state, is the one this
 * build uses; the state reads its superclass part with the given class loader.
 */
public final class ParcelCreator implements Parcelable.ClassLoaderCreator<CheckableSavedState> {
    public final int type;

    public ParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public final CheckableSavedState createFromParcel(Parcel source, ClassLoader loader) {
        return new CheckableSavedState(source, loader);
    }

    @Override
    public final CheckableSavedState createFromParcel(Parcel source) {
        return new CheckableSavedState(source, null);
    }

    @Override
    public final CheckableSavedState[] newArray(int size) {
        return new CheckableSavedState[size];
    }
}
