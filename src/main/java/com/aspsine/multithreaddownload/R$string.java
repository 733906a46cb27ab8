package com.aspsine.multithreaddownload;

/**
 * Hidden string table read by the download engine (ConnectTask, DownloadError, DownloadTask, TorrentLoader,
 * StorageFile). Its fields are not decoded: each names a neutral, empty app string resource.
 */
public final class R$string {

    /**
     * Each constant holds one app string resource id, numbered in field order: the first field
     * names hidden_string_1, the last hidden_string_56, and no id appears twice. The readers refer
     * to these fields by name, so a resource removed from the app stops this class from compiling,
     * and pointing a field at another resource changes what every reader of it gets.
     */
    public static final int ۦۜۗ = idm.internet.download.manager.adm.lite.R.string.hidden_string_1;
    public static final int ۦۖۘ = idm.internet.download.manager.adm.lite.R.string.hidden_string_2;
    public static final int ۦۘۛ = idm.internet.download.manager.adm.lite.R.string.hidden_string_3;
    public static final int ۦۗ۟ = idm.internet.download.manager.adm.lite.R.string.hidden_string_4;
    public static final int ۦۗ۫ = idm.internet.download.manager.adm.lite.R.string.hidden_string_5;
    public static final int ۦۜۛ = idm.internet.download.manager.adm.lite.R.string.hidden_string_6;
    public static final int ۦۖۜ = idm.internet.download.manager.adm.lite.R.string.hidden_string_7;
    /**
     * One of three names of four marks, with the fields for resources 9 and 41, and the only name
     * whose first mark differs from the rest. Every name must be kept exactly as written.
     */
    public static final int ۥۡ۬ۗ = idm.internet.download.manager.adm.lite.R.string.hidden_string_8;
    /**
     * Names are matched mark for mark; a copy missing its last mark would name no field here.
     */
    public static final int ۦۤۧۗ = idm.internet.download.manager.adm.lite.R.string.hidden_string_9;
    public static final int ۦ۟ۖ = idm.internet.download.manager.adm.lite.R.string.hidden_string_10;
    public static final int ۦۘۤ = idm.internet.download.manager.adm.lite.R.string.hidden_string_11;
    public static final int ۦۚ۠ = idm.internet.download.manager.adm.lite.R.string.hidden_string_12;
    public static final int ۦۘۥ = idm.internet.download.manager.adm.lite.R.string.hidden_string_13;
    public static final int ۦۚۦ = idm.internet.download.manager.adm.lite.R.string.hidden_string_14;
    public static final int ۦۖۨ = idm.internet.download.manager.adm.lite.R.string.hidden_string_15;
    public static final int ۦۙۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_16;
    public static final int ۦۖۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_17;
    public static final int ۦۜۙ = idm.internet.download.manager.adm.lite.R.string.hidden_string_18;
    /**
     * Spelled like TriState's code accessor; they are separate members of different types.
     */
    public static final int ۦۖ۫ = idm.internet.download.manager.adm.lite.R.string.hidden_string_19;
    public static final int ۦۘۨ = idm.internet.download.manager.adm.lite.R.string.hidden_string_20;
    public static final int ۦۘۢ = idm.internet.download.manager.adm.lite.R.string.hidden_string_21;
    public static final int ۦۜۧ = idm.internet.download.manager.adm.lite.R.string.hidden_string_22;
    public static final int ۦۜۦ = idm.internet.download.manager.adm.lite.R.string.hidden_string_23;
    public static final int ۦۙۨ = idm.internet.download.manager.adm.lite.R.string.hidden_string_24;
    public static final int ۦۘ۫ = idm.internet.download.manager.adm.lite.R.string.hidden_string_25;
    public static final int ۦۙۦ = idm.internet.download.manager.adm.lite.R.string.hidden_string_26;
    public static final int ۦۚۚ = idm.internet.download.manager.adm.lite.R.string.hidden_string_27;
    public static final int ۦۙۤ = idm.internet.download.manager.adm.lite.R.string.hidden_string_28;
    public static final int ۦۘۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_29;
    public static final int ۦۙۧ = idm.internet.download.manager.adm.lite.R.string.hidden_string_30;
    public static final int ۦۚۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_31;
    public static final int ۦۙۖ = idm.internet.download.manager.adm.lite.R.string.hidden_string_32;
    public static final int ۦۘ۬ = idm.internet.download.manager.adm.lite.R.string.hidden_string_33;
    public static final int ۦۙۘ = idm.internet.download.manager.adm.lite.R.string.hidden_string_34;
    public static final int ۦۙۜ = idm.internet.download.manager.adm.lite.R.string.hidden_string_35;
    public static final int ۦۛۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_36;
    public static final int ۦۗۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_37;
    public static final int ۦۗۢ = idm.internet.download.manager.adm.lite.R.string.hidden_string_38;
    public static final int ۦۗۧ = idm.internet.download.manager.adm.lite.R.string.hidden_string_39;
    public static final int ۦ۟ۗ = idm.internet.download.manager.adm.lite.R.string.hidden_string_40;
    /**
     * Four marks again; copy names whole rather than retyping them.
     */
    public static final int ۦۥۗۗ = idm.internet.download.manager.adm.lite.R.string.hidden_string_41;
    public static final int ۦۜۨ = idm.internet.download.manager.adm.lite.R.string.hidden_string_42;
    public static final int ۦۗۙ = idm.internet.download.manager.adm.lite.R.string.hidden_string_43;
    public static final int ۦۜ۫ = idm.internet.download.manager.adm.lite.R.string.hidden_string_44;
    public static final int ۦۘۧ = idm.internet.download.manager.adm.lite.R.string.hidden_string_45;
    public static final int ۦۘۦ = idm.internet.download.manager.adm.lite.R.string.hidden_string_46;
    public static final int ۦۜ۠ = idm.internet.download.manager.adm.lite.R.string.hidden_string_47;
    public static final int ۦۖۤ = idm.internet.download.manager.adm.lite.R.string.hidden_string_48;
    public static final int ۦ۟ۘ = idm.internet.download.manager.adm.lite.R.string.hidden_string_49;
    public static final int ۦۛ۬ = idm.internet.download.manager.adm.lite.R.string.hidden_string_50;
    public static final int ۦۚۢ = idm.internet.download.manager.adm.lite.R.string.hidden_string_51;
    public static final int ۦۜ۬ = idm.internet.download.manager.adm.lite.R.string.hidden_string_52;
    public static final int ۦۛۢ = idm.internet.download.manager.adm.lite.R.string.hidden_string_53;
    public static final int ۦۜۡ = idm.internet.download.manager.adm.lite.R.string.hidden_string_54;
    public static final int ۦۖ۬ = idm.internet.download.manager.adm.lite.R.string.hidden_string_55;
    /**
     * The last field; resources numbered past 56 have no field here.
     */
    public static final int ۦۜۖ = idm.internet.download.manager.adm.lite.R.string.hidden_string_56;
}
