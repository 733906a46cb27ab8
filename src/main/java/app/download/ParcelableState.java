package app.download;

import android.os.Parcelable;

/**
 * The state of an object that can be saved as a {@link Parcelable}.
 */
public interface ParcelableState {

    /**
     * Returns the parcelable state of the object, which can be used
     * to recreate the object using {@link #restoreState(Parcelable)}.
     *
     * @return the parcelable state of the object
     */
    Parcelable saveState();

    /**
     * Restores the state of the object.
     *
     * @param parcelableState a parcelable which was previously created
     *                   with {@link #saveState()}.
     */
    void restoreState(Parcelable parcelableState);

}
