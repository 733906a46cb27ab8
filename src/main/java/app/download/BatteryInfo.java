/*
 * Reads battery charge and plug state from the sticky battery-changed broadcast and keeps a short
 * history of encoded readings. getBatteryStatus packs both values into one number, addRecord
 * appends that number to records and trims the list, and getRecordsString joins the newest ten
 * with commas. A shared instance is created lazily by getInstance.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 电池信息
 */
public class BatteryInfo {

    public Context context = null;
    // 缓存记录
    public List<String> records = new ArrayList<String>();
    public static BatteryInfo instance = null;

    // 单例
    public static BatteryInfo getInstance(Context c) {
        // Later calls return the first instance and ignore their context argument.
        if (instance != null) {
            return instance;
        }
        synchronized (BatteryInfo.class) {
            if (instance == null) {
                instance = new BatteryInfo(c);
            }
        }
        return instance;
    }

    public BatteryInfo(Context ctx) {
        this.context = ctx;
    }

    public void addRecord() {
        String mS = getBatteryStatus();
        if (mS == null) return;
        records.add(mS);
        try {
            int ss = records.size();
            // Once more than 20 entries build up, only the last ten are kept: with 21 records,
            // indices 11 to 20 survive.
            if (ss > 20) {
                // Copied into a new list because subList is only a view of records, which is
                // cleared next.
                List<String> sss = new ArrayList<String>(records.subList(ss - 10, ss));
                records.clear();
                records = sss;
            }
        } catch (Throwable e) {
        }
    }

    public synchronized String getRecordsString() {
        String result = "";
        int ss = records.size();
        if (ss <= 0) return result;
        if (ss == 1) result = records.get(0);
        else {
            try {
                // At most the last ten entries are joined; with 15 records that is indices 5 to
                // 14.
                List<String> sss = records.subList((ss - 10) > 0 ? ss - 10 : 0, ss);
                for (int i = 0; i < sss.size(); i++) {
                    result += sss.get(i) + ",";
                }
                // Drops the trailing comma left by the loop.
                result = result.substring(0, result.length() - 1);
            } catch (Throwable e) {
            }
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    public String getBatteryStatus() {
        String result = "";
        try {
            int iState = -1;
            int iLevel = -1;
            synchronized (this) {
                iState = getPluggedState();
                iLevel = getBatteryLevel();
            }
            // Packs state and level as state*10000+level: plugged state 2 at 85% gives 20085, and
            // both reads failing (-1, -1) gives -10001.
            result = "" + (iState * 10000 + iLevel);
        } catch (Exception ex) {
            // On an exception it falls back to the same value as when both reads fail.
            result = "" + (-10001);
        }
        return result;
    }

    ////////////////////////////////////////// 主要实现 //////////////////////////////////////////

    public int getBatteryLevel() {
        int result = -1;
        // A null receiver only fetches the current sticky battery intent; nothing stays
        // registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level as a percentage of scale, e.g. 170 of 200 gives 85.0.
        float bL = ((float) level / (float) scale) * 100.0F;
        // Math.round returns an int here, so dividing by 10 truncates back to a whole percent:
        // 85.7 becomes 857, then 85.
        result = Math.round(bL * 10) / 10;
        return result;
    }

    public int getPluggedState() {
        int result = -1;
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return -1;
        else {
            // 0 means running on battery, other values name the charger type, and -1 means the
            // extra is missing.
            result = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        return result;
    }

}
