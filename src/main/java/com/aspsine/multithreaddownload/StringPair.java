/*
 * A mutable string key and value with a boolean flag, which can be sent as an Android Parcel,
 * Java-serialized, or mapped by Gson under the JSON names key, val and bol. The Parcel write and
 * the Parcel constructor both use the order key, value, flag.
 */
package com.aspsine.multithreaddownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StringPair implements Parcelable, java.io.Serializable {

    @SerializedName("key")
    @Expose
    private String key;
    /**
     * In JSON this field appears as "val", not "value".
     */
    @SerializedName("val")
    @Expose
    private String value;
    @SerializedName("bol")
    @Expose
    private boolean flag;

    /**
     * Leaves key and value null and flag false until the setters fill them.
     */
    public StringPair() {
    }

    public StringPair(String key) {
        this.key = key;
    }

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public StringPair(String key, String value, boolean flag) {
        this.key = key;
        this.value = value;
        this.flag = flag;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static final Creator<StringPair> CREATOR = new Creator<StringPair>() {
        @Override
        public StringPair createFromParcel(Parcel parcel) {
            return new StringPair(parcel);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must mirror the Parcel constructor below, or fields read back into the
        // wrong slots.
        parcel.writeString(key);
        parcel.writeString(value);
        parcel.writeByte((byte) (flag ? 1 : 0));
    }

    public StringPair(Parcel in) {
        key = in.readString();
        value = in.readString();
        // Any nonzero byte reads back as true.
        flag = (in.readByte() != 0);
    }
}
