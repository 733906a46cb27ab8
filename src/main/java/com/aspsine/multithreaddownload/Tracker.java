/*
 * Holds one tracker's URL, status code, last message and a verified flag for display. It can be
 * built from plain values, from an Android Parcel, or from a jlibtorrent announce entry. From an
 * announce entry it picks the endpoint with the fewest failures, copies that endpoint's message
 * and derives the status through computeStatus; updateStatus repeats that step for a later entry.
 * getStatusText turns the code into a localized label, and which labels it uses depends on
 * verified.
 */
package com.aspsine.multithreaddownload;

import idm.internet.download.manager.adm.lite.R;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.swig.announce_endpoint;
import com.frostwire.jlibtorrent.swig.announce_endpoint_vector;
import com.frostwire.jlibtorrent.swig.announce_entry;

import app.download.DownloadUtils;

public class Tracker implements Parcelable {

    public String url;
    /**
     * Starts at 3, which getStatusText shows as an error for an unverified tracker. The
     * announce-entry constructor keeps this value when the entry has no endpoints or a call
     * throws.
     */
    public volatile int status = 3;
    public String message = "";
    public boolean verified = false;

    public Tracker(String url, int status, String message, boolean verified) {
        this.url = url;
        this.status = status;
        this.message = message;
        this.verified = verified;
    }

    public Tracker(String url, int status, String message) {
        this.url = url;
        this.status = status;
        this.message = message;
        this.verified = false;
    }

    public boolean isVerified() {
        return verified;
    }

    public static final Creator<Tracker> CREATOR = new Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel parcel) {
            return new Tracker(parcel);
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeInt(status);
        parcel.writeString(message);
        parcel.writeByte((byte) (verified ? 1 : 0));
    }

    public Tracker(Parcel in) {
        url = in.readString();
        status = in.readInt();
        message = in.readString();
        verified = in.readByte() != 0;
    }

    public Tracker(AnnounceEntry entry) {
        this(entry.swig());
    }

    public Tracker(announce_entry entry) {
        // Any Throwable from the library calls is swallowed, which can leave url null and status
        // and message at their defaults.
        try {
            // The URL bytes are decoded with the platform default charset.
            this.url = new String(Vectors.byte_vector2bytes(entry.get_url()));
            this.verified = false;
            // With no endpoints, message stays "" and status stays 3.
            if (entry.getEndpoints().size() > 0) {
                announce_endpoint endpoint = selectEndpoint(entry.getEndpoints());
                this.message = new String(Vectors.byte_vector2bytes(endpoint.get_message()));
                this.status = computeStatus(entry, endpoint);
            }

        }catch (Throwable e){
        }

    }


    public String getStatusText(Context context) {
        // A verified tracker maps 1 to error, 2 to inactive and anything else to working. An
        // unverified one uses the 0 to 3 scale from computeStatus. The announce-entry constructors
        // always set verified to false.
        if (verified) {
            if (status == 1) {
                return context.getString(R.string.tracker_status_error);
            }
            if (status == 2) {
                return context.getString(R.string.tracker_status_inactive);
            }
            return context.getString(R.string.tracker_status_working);
        }
        if (status == 0) {
            return context.getString(R.string.tracker_status_working);
        }
        if (status == 1) {
            return context.getString(R.string.tracker_status_updating);
        }
        if (status == 2) {
            return context.getString(R.string.tracker_status_not_contacted);
        }
        if (status == 3) {
            return context.getString(R.string.tracker_status_error);
        }
        // Codes outside 0 to 3, such as -1 from computeStatus for a null entry, show the default
        // label with its first letter capitalized.
        return (capitalize(context.getString(R.string.tracker_status_default)));
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void updateStatus(announce_entry entry) {
        // Keeps the current status when the entry has no endpoints or a call throws.
        try {
            if (entry.getEndpoints().size() > 0) {
                int enter = computeStatus(entry, selectEndpoint(entry.getEndpoints()));
                this.status = enter;
            }
        }catch (Throwable t){
        }
    }

    // 0: verified and working, 1: updating, 2: no failures yet, 3: failing
    public final int computeStatus(announce_entry entry, announce_endpoint endpoint) {
        // The checks run in order, so a verified, working endpoint returns 0 whatever its failure
        // count. For example, 2 failures on an endpoint that is not working gives 3.
        if (entry == null) {
            return -1;
        }
        if (entry.getVerified() && endpoint.is_working()) {
            return 0;
        }
        if (endpoint.getFails() == 0 && endpoint.getUpdating()) {
            return 1;
        }
        if (endpoint.getFails() == 0) {
            return 2;
        }
        return 3;
    }

    public String getUrl() {
        return url;
    }

    public final String capitalize(String s) {
        // Only the first character is uppercased, so "unknown" becomes "Unknown"; anything
        // DownloadUtils.isEmpty accepts comes back unchanged.
        if (DownloadUtils.isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    // Picks the endpoint with the fewest failures
    public final announce_endpoint selectEndpoint(announce_endpoint_vector endpoints) {
        // Callers check that size is above zero first, because get(0) needs at least one element.
        if (endpoints.size() == 1) {
            return endpoints.get(0);
        }
        announce_endpoint e = endpoints.get(0);
        // Only a strictly smaller failure count replaces e, so on a tie the earliest endpoint
        // wins. Index 0 just compares the first endpoint with itself.
        for (int i = 0; i < endpoints.size(); i++) {
            if (endpoints.get(i).getFails() < e.getFails()) {
                e = endpoints.get(i);
            }
        }
        return e;
    }

}
