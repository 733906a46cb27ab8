/*
 * Holds one website's settings as a Parcelable, Gson-mapped record: a title, a description, two
 * delimited value lists, and a set of tri-state flags and 4-bit fields packed into longs. Each
 * flag or field has a presence bit in mask. The on/off bit of a single flag lives in flags, and
 * 4-bit numbers live in valuesLow or valuesHigh at fixed shifts. The numbered getters and setters
 * pass fixed bit constants to readFlag, writeFlag, readField and writeField. The primary and
 * secondary text are split into ordered sets on demand, and buildSummary renders both sets as
 * labelled text.
 */
package com.aspsine.multithreaddownload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.download.DownloadUtils;

import java.util.LinkedHashSet;

public class WebsiteSettingsInfo implements Parcelable{

    @Expose
    @SerializedName("a")
    private String title;
    /**
     * Presence bits: a flag or field reads as -1 unless its bit here is set, whatever flags or the
     * value words hold.
     */
    @Expose
    @SerializedName("b")
    private long mask;
    /**
     * On/off bit for each single flag; it only counts where the same bit is also set in mask.
     */
    @Expose
    @SerializedName("c")
    private long flags;
    /**
     * Packed 4-bit field values for shifts below 32; shifts of 32 and above are stored in
     * valuesHigh instead.
     */
    @Expose
    @SerializedName("d")
    private long valuesLow;
    @Expose
    @SerializedName("e")
    private String description;
    @Expose
    @SerializedName("f")
    private String primaryText;
    @Expose
    @SerializedName("g")
    private String secondaryText;
    /**
     * Parsed forms of secondaryText and primaryText. They are not written to the parcel and carry
     * no Gson annotations, so after unparceling the getters rebuild them lazily from the texts.
     */
    public LinkedHashSet<String> secondaryValues;
    public LinkedHashSet<String> primaryValues;
    /**
     * Upper word of the packed field storage; writeField and readField subtract 32 from the shift
     * before using it here.
     */
    @Expose
    @SerializedName("h")
    private long valuesHigh;

    public long getId() {
        return id;
    }

    public WebsiteSettingsInfo setId(long id) {
        this.id = id;
        return this;
    }

    public WebsiteSettingsInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Unlike the other exposed fields, id keeps its own name as the serialized key.
     */
    @Expose
    @SerializedName("id")
    private long id;
    public boolean enabled = true;
    public boolean selected = false;
    public int state = -1;

    /**
     * Rebuilds instances through the Parcel constructor, which reads values in the order
     * writeToParcel wrote them.
     */
    public static final Creator<WebsiteSettingsInfo> CREATOR = new Creator<WebsiteSettingsInfo>() {
        @Override
        public WebsiteSettingsInfo createFromParcel(Parcel source) {
            return new WebsiteSettingsInfo(source);
        }

        @Override
        public WebsiteSettingsInfo[] newArray(int size) {
            return new WebsiteSettingsInfo[size];
        }
    };

    // Entries prefixed with "!" are listed under their own label when present.
    public CharSequence buildSummary(String allowed, String block, String allowedExceptions, String blockedExceptions) {
        // The allowed label always starts the text. A section with a null or empty set gets the
        // wrapped "N/A" text instead of values.
        SpannableStringBuilder builder = new SpannableStringBuilder(allowed);
        builder.append(": ");
        CharSequence none = DownloadUtils.wrapText("N/A");
        // Calling getPrimaryValues() first fills primaryValues from primaryText if it is still
        // null, and the direct field reads after it rely on that. Example: {"a", "!b", "c"} gives
        // allowedEx "b" and allowedValues "a, c". Two indented lines then follow: the
        // allowedExceptions label with "b" and the blockedExceptions label with "a, c". With no
        // "!" entry, the plain list is appended on the same line as the label.
        if (getPrimaryValues() != null && primaryValues.size() > 0) {
            StringBuilder allowedValues = new StringBuilder();
            StringBuilder allowedEx = new StringBuilder();
            for (String value : primaryValues) {
                if (value.startsWith("!")) {
                    if (allowedEx.length() > 0) allowedEx.append(", ");
                    allowedEx.append(value.substring(1));
                } else {
                    if (allowedValues.length() > 0) allowedValues.append(", ");
                    allowedValues.append(value);
                }
            }
            if (allowedEx.length() == 0) {
                builder.append(DownloadUtils.wrapText(allowedValues));
            } else {
                builder.append("\n    ").append(allowedExceptions).append(": ")
                        .append(allowedEx.length() > 0 ? DownloadUtils.wrapText(allowedEx) : none);
                builder.append("\n    ").append(blockedExceptions).append(": ")
                        .append(allowedValues.length() > 0 ? DownloadUtils.wrapText(allowedValues) : none);
            }
        } else builder.append(none);
        // The blocked section starts on a new line and follows the same split, reusing the same
        // two exception labels for its indented lines.
        builder.append("\n").append(block).append(": ");
        if (getSecondaryValues() != null && secondaryValues.size() > 0) {
            StringBuilder blockedValues = new StringBuilder();
            StringBuilder blockedEx = new StringBuilder();
            for (String value : secondaryValues) {
                if (value.startsWith("!")) {
                    if (blockedEx.length() > 0) blockedEx.append(", ");
                    blockedEx.append(value.substring(1));
                } else {
                    if (blockedValues.length() > 0) blockedValues.append(", ");
                    blockedValues.append(value);
                }
            }
            if (blockedEx.length() == 0) {
                builder.append(DownloadUtils.wrapText(blockedValues));
            } else {
                builder.append("\n    ").append(allowedExceptions).append(": ")
                        .append(blockedEx.length() > 0 ? DownloadUtils.wrapText(blockedEx) : none);
                builder.append("\n    ").append(blockedExceptions).append(": ")
                        .append(blockedValues.length() > 0 ? DownloadUtils.wrapText(blockedValues) : none);
            }
        } else builder.append(none);
        return builder;
    }

    /**
     * On first use, splits secondaryText into an insertion-ordered set and keeps it. Returns null
     * when no set exists yet and the text is null or empty.
     */
    public LinkedHashSet<String> getSecondaryValues() {
        if (secondaryValues == null && !TextUtils.isEmpty(secondaryText)) {
            secondaryValues = new LinkedHashSet<>();
            DownloadUtils.splitInto(secondaryValues, secondaryText);
        }
        return secondaryValues;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public int getState() {
        return state;
    }

    /**
     * Same lazy parse as getSecondaryValues, applied to primaryText.
     */
    public LinkedHashSet<String> getPrimaryValues() {
        if (primaryValues == null && !TextUtils.isEmpty(primaryText)) {
            primaryValues = new LinkedHashSet<>();
            DownloadUtils.splitInto(primaryValues, primaryText);
        }
        return primaryValues;
    }

    public long getFlags() {
        return flags;
    }

    public String getTitle() {
        return title;
    }

    public long getMask() {
        return mask;
    }

    public void setValuesHigh(long valuesHigh) {
        this.valuesHigh = valuesHigh;
    }

    public boolean isMaskSet(){
        return mask > 0;
    }

    /**
     * Clears flags, fields, texts and parsed sets and re-enables the record; id, title, selected
     * and state keep their values.
     */
    public void reset() {
        mask = flags = valuesLow = valuesHigh = 0;
        enabled = true;
        description = primaryText = secondaryText = null;
        secondaryValues = primaryValues = null;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getValuesLow() {
        return valuesLow;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getValuesHigh() {
        return valuesHigh;
    }

    /**
     * Splits the new text into the existing set rather than a fresh one, so entries already there
     * stay; reset() empties the set first.
     */
    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
        if (secondaryValues == null) secondaryValues = new LinkedHashSet<>();
        DownloadUtils.splitInto(secondaryValues, secondaryText);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setValuesLow(long valuesLow) {
        this.valuesLow = valuesLow;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    /**
     * Like setSecondaryText, this adds to any existing primaryValues instead of replacing them.
     */
    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
        if (primaryValues == null) primaryValues = new LinkedHashSet<>();
        DownloadUtils.splitInto(primaryValues, primaryText);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMask(long mask) {
        this.mask = mask;
    }

    public String getDescription() {
        return description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public WebsiteSettingsInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. Each boolean travels as one byte, where
     * nonzero means true.
     */
    public WebsiteSettingsInfo(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.mask = in.readLong();
        this.flags = in.readLong();
        this.valuesLow = in.readLong();
        this.valuesHigh = in.readLong();
        this.description = in.readString();
        this.primaryText = in.readString();
        this.secondaryText = in.readString();
        this.selected = in.readByte() != 0;
        this.state = in.readInt();
        this.enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeLong(this.mask);
        dest.writeLong(this.flags);
        dest.writeLong(this.valuesLow);
        dest.writeLong(this.valuesHigh);
        dest.writeString(this.description);
        dest.writeString(this.primaryText);
        dest.writeString(this.secondaryText);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.state);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    // A negative value clears the flag from the mask; otherwise 0 clears and any other value sets it.
    public final WebsiteSettingsInfo writeFlag(long flag, int value) {
        // A negative value only drops the presence bit and leaves the old bit in flags alone; a
        // later write of 0 or 1 overwrites it. Example: writeFlag(4, 1) sets bit 2 in both mask
        // and flags, so readFlag(4) returns 1. A following writeFlag(4, -1) makes it return -1.
        if (value < 0) mask &= ~flag;
        else {
            mask |= flag;
            if (value == 0) flags &= ~flag;
            else flags |= flag;
        }
        return this;
    }

    // Returns -1 when the flag is not in the mask, otherwise 1 or 0.
    public final int readFlag(long flag) {
        // For a multi-bit flag, every bit must be set in mask to count as present, and every bit
        // in flags to give 1.
        if ((mask & flag) == flag) return (flags & flag) == flag ? 1 : 0;
        else return -1;
    }

    // Stores a 4-bit value at the given shift; shifts of 32 and above go into valuesHigh.
    public final WebsiteSettingsInfo writeField(long flagMask, int value, int shift) {
        // The presence bit flagMask is separate from where the four value bits are stored.
        // Example: writeField(256, 5, 4) sets mask bit 8, clears bits 4 to 7 of valuesLow with
        // 0xF0, then ORs in 5 << 4 = 0x50.
        if (value < 0) mask &= ~flagMask;
        else {
            mask |= flagMask;
            long flagMask2 = -1L & (0xF << shift);
            if (shift >= 32) valuesHigh = (valuesHigh & ~flagMask2) | (value << (shift - 32));
            else valuesLow = (valuesLow & ~flagMask2) | (value << shift);
        }
        return this;
    }

    // Reads a 4-bit value at the given shift, or -1 when it is not in the mask.
    public final int readField(long flagMask, int shift) {
        // Shifts the chosen word right, by shift minus 32 for valuesHigh, and keeps the low four
        // bits. Continuing the example, readField(256, 4) gives (0x50 >> 4) & 0xF = 5.
        if ((mask & flagMask) == flagMask)
            return (int) ((shift >= 32 ? (valuesHigh >> (shift - 32)) : (valuesLow >> shift)) &
                    0xFL);
        else return -1;
    }

    /**
     * True only when the flag is both present and on; absent (-1) and off (0) both give false.
     */
    public boolean isFlag0() {
        return readFlag(1) == 1;
    }

    /**
     * Each numbered getter returns readFlag's -1, 0 or 1 for one fixed bit, and the number in its
     * name is the bit position: 2 is bit 1.
     */
    public int getFlag1() {
        return readFlag(2);
    }

    public int getFlag2() {
        return readFlag(4);
    }

    public int getFlag3() {
        return readFlag(8);
    }

    public int getFlag4() {
        return readFlag(16);
    }

    public int getFlag5() {
        return readFlag(32);
    }

    public int getFlag7() {
        return readFlag(128);
    }

    /**
     * Field stored at bits 8 to 11 of valuesLow, with mask bit 15 (32768) as its presence bit.
     */
    public int getFieldAt8() {
        return readField(32768L, 8);
    }

    public int getFlag9() {
        return readFlag(512);
    }

    public int getFlag10() {
        return readFlag(1024);
    }

    public int getFlag11() {
        return readFlag(2048);
    }

    public int getFlag12() {
        return readFlag(4096);
    }

    public int getFlag13() {
        return readFlag(8192);
    }

    public int getFlag14() {
        return readFlag(16384);
    }

    public int getFlag16() {
        return readFlag(65536);
    }

    public int getFlag17() {
        return readFlag(131072);
    }

    public int getFlag18() {
        return readFlag(262144);
    }

    public int getFlag19() {
        return readFlag(524288);
    }

    public int getFlag20() {
        return readFlag(1048576);
    }

    public int getFlag21() {
        return readFlag(2097152);
    }

    public int getFlag22() {
        return readFlag(4194304);
    }

    public int getFlag23() {
        return readFlag(8388608);
    }

    public int getFlag24() {
        return readFlag(16777216);
    }

    public int getFlag25() {
        return readFlag(33554432);
    }

    public int getFlag26() {
        return readFlag(67108864);
    }

    public int getFlag30() {
        return readFlag(1073741824L);
    }

    public int getFlag31() {
        return readFlag(2147483648L);
    }

    public int getFlag32() {
        return readFlag(4294967296L);
    }

    public int getFlag33() {
        return readFlag((long) 8589934592L);
    }

    public int getFlag34() {
        return readFlag((long) 17179869184L);
    }

    public int getFlag35() {
        return readFlag((long) 34359738368L);
    }

    public int getFlag36() {
        return readFlag((long) 68719476736L);
    }

    public int getFlag37() {
        return readFlag((long) 137438953472L);
    }

    public int getFlag38() {
        return readFlag((long) 274877906944L);
    }

    public int getFlag39() {
        return readFlag((long) 549755813888L);
    }

    public int getFlag40() {
        return readFlag((long) 1099511627776L);
    }

    public int getFlag41() {
        return readFlag((long) 2199023255552L);
    }

    public int getFlag42() {
        return readFlag((long) 4398046511104L);
    }

    public int getFlag49() {
        return readFlag((long) 562949953421312L);
    }

    public int getFlag50() {
        return readFlag((long) 1125899906842624L);
    }

    /**
     * isDefault picks one of two fields: mask bit 46 with the value at shift 16, or mask bit 43
     * with the value at shift 20.
     */
    public int getFieldPairA(boolean isDefault) {
        return isDefault ? readField((long) 70368744177664L, 16) :
                readField((long) 8796093022208L, 20);
    }

    /**
     * isDefault picks mask bit 48 at shift 32 or mask bit 45 at shift 36; both values are kept in
     * valuesHigh.
     */
    public int getFieldPairB(boolean isDefault) {
        return isDefault ? readField((long) 281474976710656L, 32) :
                readField((long) 35184372088832L, 36);
    }

    /**
     * isDefault picks mask bit 47 at shift 24 or mask bit 44 at shift 28, both in valuesLow.
     */
    public int getFieldPairC(boolean isDefault) {
        return isDefault ? readField((long) 140737488355328L, 24) :
                readField((long) 17592186044416L, 28);
    }

    /**
     * Field at bits 0 to 3 of valuesLow, present when mask bit 6 (64) is set.
     */
    public int getFieldAt0() {
        return readField((long) 64L, 0);
    }

    /**
     * Field at bits 4 to 7 of valuesLow, present when mask bit 8 (256) is set.
     */
    public int getFieldAt4() {
        return readField((long) 256L, 4);
    }

    /**
     * Field at bits 12 to 15 of valuesLow, present when mask bit 27 is set.
     */
    public int getFieldAt12() {
        return readField((long) 134217728L, 12);
    }

    /**
     * A boolean always marks the flag present, so this setter cannot remove it from the mask;
     * writeFlag(1, -1) does that.
     */
    public void setFlag0(boolean value) {
        writeFlag(1, value ? 1 : 0);
    }

    /**
     * The numbered setters forward to writeFlag: -1 or any negative value removes the flag from
     * the mask, 0 turns it off and any positive value turns it on.
     */
    public void setFlag1(int value) {
        writeFlag(2, value);
    }

    public void setFlag2(int value) {
        writeFlag(4, value);
    }

    public void setFlag3(int value) {
        writeFlag(8, value);
    }

    public void setFlag4(int value) {
        writeFlag(16, value);
    }

    public void setFlag5(int value) {
        writeFlag(32, value);
    }

    public void setFlag7(int value) {
        writeFlag(128, value);
    }

    public void setFlag9(int value) {
        writeFlag(512, value);
    }

    public void setFlag10(int value) {
        writeFlag(1024, value);
    }

    public void setFlag11(int value) {
        writeFlag(2048, value);
    }

    public void setFlag12(int value) {
        writeFlag(4096, value);
    }

    public void setFlag13(int value) {
        writeFlag(8192, value);
    }

    public void setFlag14(int value) {
        writeFlag(16384, value);
    }

    public void setFlag16(int value) {
        writeFlag(65536, value);
    }

    public void setFlag17(int value) {
        writeFlag(131072, value);
    }

    public void setFlag18(int value) {
        writeFlag(262144, value);
    }

    public void setFlag19(int value) {
        writeFlag(524288, value);
    }

    public void setFlag20(int value) {
        writeFlag(1048576, value);
    }

    public void setFlag21(int value) {
        writeFlag(2097152, value);
    }

    public void setFlag22(int value) {
        writeFlag(4194304, value);
    }

    public void setFlag23(int value) {
        writeFlag(8388608, value);
    }

    public void setFlag24(int value) {
        writeFlag(16777216, value);
    }

    public void setFlag25(int value) {
        writeFlag(33554432, value);
    }

    public void setFlag26(int value) {
        writeFlag(67108864, value);
    }

    public void setFlag30(int value) {
        writeFlag(1073741824L, value);
    }

    public void setFlag31(int value) {
        writeFlag(2147483648L, value);
    }

    public void setFlag32(int value) {
        writeFlag((long) 4294967296L, value);
    }

    public void setFlag33(int value) {
        writeFlag((long) 8589934592L, value);
    }

    public void setFlag34(int value) {
        writeFlag((long) 17179869184L, value);
    }

    public void setFlag35(int value) {
        writeFlag((long) 34359738368L, value);
    }

    public void setFlag36(int value) {
        writeFlag((long) 68719476736L, value);
    }

    public void setFlag37(int value) {
        writeFlag((long) 137438953472L, value);
    }

    public void setFlag38(int value) {
        writeFlag((long) 274877906944L, value);
    }

    public void setFlag39(int value) {
        writeFlag((long) 549755813888L, value);
    }

    public void setFlag40(int value) {
        writeFlag((long) 1099511627776L, value);
    }

    public void setFlag41(int value) {
        writeFlag((long) 2199023255552L, value);
    }

    public void setFlag42(int value) {
        writeFlag((long) 4398046511104L, value);
    }

    public void setFlag49(int value) {
        writeFlag((long) 562949953421312L, value);
    }

    public void setFlag50(int value) {
        writeFlag((long) 1125899906842624L, value);
    }

    /**
     * Each field setter passes the same mask bit and shift as its getter, so a value from 0 to 15
     * written here comes back from the matching getter. A negative value only clears the presence
     * bit.
     */
    public void setFieldAt0(int value) {
        writeField(64, value, 0);
    }

    public void setFieldAt4(int value) {
        writeField(256, value, 4);
    }

    public void setFieldAt8(int value) {
        writeField(32768, value, 8);
    }

    public void setFieldAt12(int value) {
        writeField(134217728, value, 12);
    }

    /**
     * Same pairing as getFieldPairA: isDefault chooses mask bit 46 at shift 16, otherwise mask bit
     * 43 at shift 20.
     */
    public void setFieldPairA(boolean isDefault, int value) {
        if (isDefault) writeField((long) 70368744177664L, value, 16);
        else writeField((long) 8796093022208L, value, 20);
    }

    /**
     * Same pairing as getFieldPairB; both shifts are 32 or more, so the write goes to valuesHigh.
     */
    public void setFieldPairB(boolean isDefault, int value) {
        if (isDefault) writeField((long) 281474976710656L, value, 32);
        else writeField((long) 35184372088832L, value, 36);
    }

    /**
     * Same pairing as getFieldPairC: mask bit 47 at shift 24, or mask bit 44 at shift 28.
     */
    public void setFieldPairC(boolean isDefault, int value) {
        if (isDefault) writeField((long) 140737488355328L, value, 24);
        else writeField((long) 17592186044416L, value, 28);
    }
}
