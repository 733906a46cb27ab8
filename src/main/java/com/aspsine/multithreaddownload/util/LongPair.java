/*
 * Carries two long values, first and second, in public fields and moves them across Android
 * components through Parcel, writing first and then second and reading them back in that order.
 */
package com.aspsine.multithreaddownload.util;

import android.os.Parcel;
import android.os.Parcelable;

public class LongPair implements Parcelable {
    /**
     * Android uses this field to rebuild pairs through the Parcel constructor.
     */
    public static final Creator<LongPair> CREATOR = new Creator<LongPair>() {
        @Override
        public LongPair createFromParcel(Parcel in) {
            return new LongPair(in);
        }

        @Override
        public LongPair[] newArray(int size) {
            return new LongPair[size];
        }
    };
    public long first;
    public long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public LongPair(Parcel in) {
        // Reads first before second to mirror writeToParcel.
        this.first = in.readLong();
        this.second = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.first);
        dest.writeLong(this.second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getSecond() {
        return second;
    }
}
