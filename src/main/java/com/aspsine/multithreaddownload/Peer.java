/*
 * Takes a snapshot of one torrent peer's stats from a jlibtorrent peer_info and carries it between
 * Android components as a Parcelable. The constructor copies the client name, endpoint, byte
 * totals, progress and speeds, and derives percent and the seed flag. writeToParcel and the Parcel
 * constructor must use the same field order. getDescription formats percent and speeds as HTML for
 * display.
 */
package com.aspsine.multithreaddownload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.frostwire.jlibtorrent.TcpEndpoint;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.swig.peer_flags_t;
import com.frostwire.jlibtorrent.swig.peer_info;

import app.download.DownloadUtils;

public class Peer implements Parcelable {

    public volatile float progress;
    public volatile int percent;
    public String ip;
    public volatile int downSpeed;
    public volatile int upSpeed;
    public volatile long totalDownload;
    public volatile long totalUpload;
    public String client;
    public volatile boolean seed;

    public Peer(peer_info info) {
        // With a null info every field keeps its default: null strings, zero counts and speeds,
        // and seed false.
        if (info != null) {
            client = Vectors.byte_vector2utf8(info.get_client());
            ip = new TcpEndpoint(info.getIp()).toString();
            totalDownload = info.getTotal_download();
            totalUpload = info.getTotal_upload();
            progress = info.getProgress();
            // The cast truncates toward zero, so a progress of 0.756 gives 75.
            percent = (int) (progress * 100);
            upSpeed = info.getUp_speed();
            downSpeed = info.getDown_speed();
            int flags = info.get_flags();
            peer_flags_t pft = peer_info.seed;
            // seed is true only when every bit of the seed flag is set in flags.
            seed = (flags & pft.to_int()) == pft.to_int();
        }
    }

    public boolean isSeed() {
        return seed;
    }

    public float getProgress() {
        return progress;
    }

    public String getIp() {
        return ip;
    }

    public String getClient() {
        return client;
    }

    public CharSequence getDescription() {
        // For percent 42 this yields "42% | <down>/s↓ <up>/s↑", with the arrows enlarged by the
        // big tag.
        return Html.fromHtml(((percent) + "% | " + DownloadUtils.formatSize(true, downSpeed)) + "/s<big>↓</big> " + DownloadUtils.formatSize(true, upSpeed) + "/s<big>↑</big>");
    }

    public static final Creator<Peer> CREATOR = new Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel parcel) {
            return new Peer(parcel);
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor exactly, so a new field goes in the
        // same position in both.
        parcel.writeString(ip);
        parcel.writeString(client);
        parcel.writeLong(totalDownload);
        parcel.writeLong(totalUpload);
        parcel.writeInt(percent);
        parcel.writeFloat(progress);
        parcel.writeInt(downSpeed);
        parcel.writeInt(upSpeed);
        parcel.writeByte((byte) (seed ? 1 : 0));
    }

    public Peer(Parcel in) {
        ip = in.readString();
        client = in.readString();
        totalDownload = in.readLong();
        totalUpload = in.readLong();
        percent = in.readInt();
        progress = in.readFloat();
        downSpeed = in.readInt();
        upSpeed = in.readInt();
        // seed travels as one byte, and any nonzero byte reads back as true.
        seed = (in.readByte() != 0);
    }
}
