/*
 * Rotates promotional banners in memory and announces each one on the app bus as a
 * DefaultBannerCallback. load fills the list from DownloadStore, or uses a built-in default banner
 * when the store has none. A 500 ms timer started by resume picks the least-shown banner once the
 * current one has been visible for its refresh interval, then saves its raised shown count on a
 * single-thread executor. save writes deletions, deactivations and new JSON banners to the store
 * and reloads. A per-activity map tracks network ads, and disable empties the rotation until
 * load(true).
 */
package acr.browser.lightning.view;

import acr.browser.lightning.app.BrowserApp;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.download.BannerDetail;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BannerManager {
    /**
     * Built lazily and reused by every later load, so its shown counter and elapsed time carry
     * over between reloads.
     */
    private static BannerDetail IDM_PLUS_BANNER = null;
    private static BannerManager INSTANCE;

    /**
     * Keyed by activity hashCode; true means that activity reports a network ad on screen.
     */
    private final ConcurrentHashMap<Integer, Boolean> networkAdShowing = new ConcurrentHashMap<>();

    /**
     * False while load rebuilds the list; timer ticks then do nothing but clear their time
     * baseline.
     */
    private final AtomicBoolean mLoaded = new AtomicBoolean(false);
    /**
     * Set only by disable and cleared only by load(true); while set, resume schedules nothing and
     * a running tick cancels itself.
     */
    private final AtomicBoolean mDisabled = new AtomicBoolean(false);

    /**
     * Rebuilt by load and read by the timer thread on every tick.
     */
    private final List<BannerDetail> bannerInfoList = new ArrayList<>();
    /**
     * The banner on show, whose elapsed time the timer accumulates; null before the first rotation
     * and after load or disable.
     */
    private BannerDetail currentBannerInfo;
    private ExecutorService mIOThread;
    private Timer mTimer;

    private BannerManager() {
    }

    /**
     * Creates a fresh executor if none exists or the old one was shut down; one thread keeps the
     * counter writes in the order they were submitted.
     */
    private ExecutorService getIOThread() {
        if (mIOThread == null || mIOThread.isTerminated() || mIOThread.isShutdown()) {
            mIOThread = Executors.newSingleThreadExecutor();
        }
        return mIOThread;
    }

    /**
     * Lazily creates the single instance; the second check under the class lock stops two racing
     * callers from each building one.
     */
    public static BannerManager getInstance() {
        if (INSTANCE == null) {
            synchronized (BannerManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BannerManager();
                }
            }
        }
        return INSTANCE;
    }

    // Picks the least shown banner other than the current one; sets changed when it differs from the current
    private synchronized BannerDetail getNewBannerInfo(AtomicBoolean changed) {
        // Example: banners A (shown 3), B (shown 1), C (shown 1) with B current; B is skipped, A
        // is taken first, then C replaces it because 1 < 3, so C is returned and changed is true.
        // On a tie the earlier banner wins, because the comparison is strict.
        if (bannerInfoList.size() > 1) {
            BannerDetail selected = null;
            for (BannerDetail banner : bannerInfoList) {
                if (currentBannerInfo != null && currentBannerInfo.getId() == banner.getId()) {
                    continue;
                }
                if (selected != null) {
                    if (banner.getShownCounter() < selected.getShownCounter()) {
                        selected = banner;
                    }
                } else {
                    selected = banner;
                }
            }
            if (selected != null) {
                changed.set(currentBannerInfo == null || selected.getId() != currentBannerInfo.getId());
                return selected;
            } else {
                // Reached only when every listed banner has the current banner's id, so the
                // current one is kept and changed is left as it was.
                return currentBannerInfo;
            }
        } else if (bannerInfoList.size() > 0) {
            // With a single banner it is returned even if it is already current; changed is then
            // set false, so the timer neither re-posts it nor resets its elapsed time.
            BannerDetail banner = bannerInfoList.get(0);
            changed.set(currentBannerInfo == null || banner.getId() != currentBannerInfo.getId());
            return banner;
        }
        // An empty list gives null, which clears the current banner in the timer.
        return null;
    }

    private static void init1DMPlusDefaultBanner() {
        try {
            // The body runs only while the static default is still null.
            if (IDM_PLUS_BANNER == null) {
                IDM_PLUS_BANNER = new BannerDetail();
                IDM_PLUS_BANNER.setId(1L);
                IDM_PLUS_BANNER.setIcon("iVBORw0KGgoAAAANSUhEUgAAAOAAAADgCAMAAAAt85rTAAAAxlBMVEUAAAAFQmEHX40LfLcCJTwDQWEHX5AEOVoFRGQHYpIJgbwFS3AIZJQLhMIMhMMLg8EJdawHXYcIZZQIYY8MhML1lxQbGxsJZZW8dA////8Le7YvJhrJexBkfGjqjxMqhagahbc7LBlertfa7fa+3u/nlh2xdBjgixSGwuEKcaY/iZvdlSWaYxfPlDBIhY1bPhnYhRJwjHegkFSukUiJjmWUj1y/kz16elJ7URiNXBclkcg4gJZei4Sedi1uShhTfnqLeECo0+mEUgEYAAAAFHRSTlMAgPHxHEW0Lm3QtFni8eLRmZh7ZHOunJEAAAcySURBVHja7NhBbsIwEIVhUO3GsmU7jd+GbWDBGdj1/peqKiFECAkTN4UZ4+8Gv/B4HDZVVVVVVVVvQ2lnzPZFjHG62fybJtno8XrBdlqtXqe/IhgJn2nNRtUFsOOtXutoWjAVUtF56yS2HK6VOfFPB9UxnL2RVuX/fBAh6MzpY7UY5vgu63hyn75rdnlfB1GsKrsPiKrsvt/CsvuASO9zEMmS94Ok+/NaSwwUs/9GUknvl3t8I3oA+8PZERNIY8j3fX3cnR0wKUk+oJTAoATfoITAxzcp5+93QuDDe6YBY6RAWLE/IDEQc1OowBkxsBX7yCYGBpE7cEEg3GSfBmvUQCtxyS8J9EroZwQ1EE7iEqQHTt+jCbyRA6OULd/vB3YX+4ETbngpI9jvSEaB0PcD2X1IZAcaIe+07MBWyJrPDrRC/oxZOdCAm+zAj/cM3IKb4gNP/cD3Zc/3A7ghJzDzqVYDn+CHXTtMbRwGwjB8CX2h0BJNfmgXpJVT27JYg1nY+1+qf1LUQp3IM2iKTd8bPIws2cJk/dKnNE0p9Yu3dCgg+ZQDPhXy1NmDALsx4Mtc7mn3QOoj7uQGv2sg9QGPGv1+gT6jpsHuFNg71BW6PQJpQH0T7Q5II7aU7c6AxVdZtPsCFl+9cE/ACWAI128R/5u7qQMXcMpkmGkDrQOryTDTBkYw6w0vZWAPbs4aVrpA68BuNKx0gQMELYaTKtBDUiTDSBWYAfURagI9oD/CVkDqphwcXMipozJAhRGqAO0QUAqTLQOUlE1FCkA7OHzOTWTMCHHWrKcHXAqvFDrvIC6Z1fSACV8XIS+atfSAAxiJ16geMIGR+JVbD7iAkfiFVA9oA9oWyNQmB8ofwD+X964vgo8mPaDHpp5OpQvq6kxtcqB8gKfS82/2SagHJCcBcncZRWAHCZB71CsCkwaQzEoKwKwADN8JDAcHkhMBmQfh0YD4ATYEhqMv0XhgYPlhqTEQMXkyJR2gnQquNbDc0qkB/QhABVgavRrQbuedb80fga/nW7VEqwPsHTb2er3cej596PLeP9TlegUgMVbn9fSgX6hspNZAH7G58+URcEZt0bcFeuneWeLup74l0Duwmu/7XrAh59sBbQCzWewrBdsKSBHsZrGvFKkRcICgec33hM0NbYALRP0V+0pLCyA5CIXS9Vlyb+zc72ryMBTH8ZvwyA8aT9oXTwLjme2E0ZZS2/u/qtHpOMwxMMtJjdDvW33hh/yh1tQyAfCdYutifdK7PtD+I3Vh4SJOeWkDT6RQF7n+pJMaUAZQRRjrkyFUBr6RTl3c/JTelIGvpNRZx0evukBLf4lvugrFx7fR/dlwoPIM9XVVfK//RJ3FVxffq/qAOaoKPFFwXO9/9P8qLNzv77i3UzhQdwmavXTz+T2L76YqYBEGA3Uv07D/XSi+24qAyzVFoKVYoAjFFwckqwh8iQZKnf98tdrHAl8UgUcFoFTV9cKLBR6zBS7lBuRkwLqrLsPa1WFAVgX6VMCOyFeLzxN1QUCvCRxMKiCuF281ESEIaAZFoEUqYH+98V0xUR8EhFUElo4TAYve1Ze16PoiBMiujAdKo8ltFzXjThPYgiOuRQOq6L4YrSpwQqP/o5kU/m2iwaQKtACF5s9FaNW9PgKsBlAa0VBGNRh3usADwJRNDByUgdbBUDYZOKsDlFrkM0kboNW/de8AT1nkAWe1gFKLTJYhQwZQE1i6PISLz5V6QGlCDsLFh2mnC5RJ+vB16CETVB1YjsCD99IGAMZSHyg7KWCYHhQbQHZQPaA0ODxwEBssuWGXCihCNEwrxw3Epw6U7IhLxtOKeYNLo01+nHLGV6ZhpuQxNwZfzemOU0oHB0gmcYDkDisdaZ7xkGa72qH0YXZYOTfL7pIOKNl2VaJr13qsQCqHdlwF6cZ2WPnBEEHa43RI2nS0gru3DP6lOagNuAE34LO1AZ+9DfjsbcBn76O9O0p1GASiMHwiOlHiS6BwYHbg/jd4WyiUgmnS0Esd67eDnzPmNSPQuh8NbO/HUqfleqBeelEPXPoJTKgJ5dIJFdTMvHRCV1SxlxstE6pyL4EMqJJOHqHSo2rq5BGWjLrQySOkoM67LiZURmyQLiYkZ2yI7OAzo0zY4l0HExZO2CT2J1S6GZsCzU9ICl7INP4hVTLghUjbR6pkxkvZ9pEWcsFLkZaPVMmEHcnwkSrJgB2BZguVpGDXSqvPkKTz2OWz0cJCMuKAQJOFvBIcMhksVF4lj2PEXKHyys04KtHWt1R5E3CYT7Q0YuHNAvRZqORNBN4sNJJYWN1vn5A3pe3E+3wu4H0rm0+85zHNOGNxTSeq8k48zpmFbLVRC+9cxHnRkY/GRiL1EfeY7yy/8kkp+lWl8EkKeDh9p83KCz7Br5kNchLwMYs4tiVNMz7KhzWxEVnijH8R4iopZfclOSdZp+AxDMMwDMPwE/4AmjWnVmb/t0sAAAAASUVORK5CYII=");
                IDM_PLUS_BANNER.setTitle("Install <b>1DM+</b> for an Ad free experience and support developement of the app");
                IDM_PLUS_BANNER.setActionText("Install");
                // The timer compares this with elapsed milliseconds, so the default banner becomes
                // due for rotation after 30 s.
                IDM_PLUS_BANNER.setRefInterval(30000);
                IDM_PLUS_BANNER.setPackageName("idm.internet.download.manager.plus");
                IDM_PLUS_BANNER.setTracking("utm_source=1DM&utm_medium=App&utm_campaign=DefaultBanner");
                IDM_PLUS_BANNER.setEnabled(false);
                IDM_PLUS_BANNER.setBgColor("#43A047");
                IDM_PLUS_BANNER.prepare();
            }
        } catch (Throwable error) {
        }
    }

    public void disable() {
        try {
            // mLoaded is also set so that a tick already running takes the disabled branch,
            // posting an empty callback, rather than only clearing its clock.
            mDisabled.set(true);
            mLoaded.set(true);

            bannerInfoList.clear();
            currentBannerInfo = null;

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * May be null before the first rotation, after load, or after disable.
     */
    public BannerDetail getCurrentAd() {
        return currentBannerInfo;
    }

    /**
     * Reports whether any activity has an entry stored with true, so the argument is not
     * consulted.
     */
    public boolean isNetworkAdShowing(Activity activity) {
        return networkAdShowing.containsValue(Boolean.TRUE);
    }

    public synchronized void load(boolean enable) throws Exception {

        // A false argument leaves an earlier disable in force; only true re-enables rotation.
        if (enable) mDisabled.set(false);
        mLoaded.set(false);

        // The timer is cancelled but not restarted here, so resume must be called afterwards for
        // rotation to continue.
        if (mTimer != null) {
            mTimer.cancel();
        }

        currentBannerInfo = null;
        bannerInfoList.clear();

        // If reading the store throws, the exception escapes with mLoaded still false and the list
        // empty.
        bannerInfoList.addAll(DownloadStore.getInstance(DownloadUtils.getContext()).getBannerDetails());

        // The default banner is used only when the store returned nothing.
        if (bannerInfoList.size() == 0) {
            init1DMPlusDefaultBanner();
            if (IDM_PLUS_BANNER != null) {
                bannerInfoList.add(IDM_PLUS_BANNER);
            }
        }

        mLoaded.set(true);
    }

    public void pause() {
        try {
            // The timer reference is kept; resume cancels it again before scheduling a new one, so
            // pause then resume is the expected pairing.
            if (mTimer != null) {
                mTimer.cancel();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public void resetNetworkAdShowing(Activity activity) {
        // Uses the same hashCode key that setNetworkAdShowingAndNotify stores.
        if (activity != null) networkAdShowing.remove(activity.hashCode());
    }

    public void resume() {

        try {
            if (mTimer != null) {
                mTimer.cancel();
            }

            // Skips only when disabled or when a finished load found no banners; during a load in
            // progress the timer starts anyway and idles until mLoaded turns true.
            if (mDisabled.get() || (mLoaded.get() && bannerInfoList.size() == 0)) {
                return;
            }

            // Every 500 ms: advance the current banner's elapsed time and rotate once its duration is used up
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                // Wall-clock time of the previous loaded tick; 0 means no baseline, so the first
                // tick after loading adds no elapsed time.
                private long lastTime;

                @Override
                public void run() {
                    try {
                        if (mLoaded.get()) {

                            if (mDisabled.get() || bannerInfoList.size() == 0) {
                                try {
                                    // Stops only this task; the callback with both values null
                                    // tells listeners there is no banner to show.
                                    cancel();
                                    BrowserApp.getBus(DownloadUtils.getContext()).post(new DefaultBannerCallback(null, null));
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                }
                                return;
                            }

                            // Rotation is due when there is no banner yet or its interval is used
                            // up; with 30000 ms and 500 ms ticks that is about 60 ticks.
                            if (currentBannerInfo == null || currentBannerInfo.getElapsedTime() >= currentBannerInfo.getRefInterval()) {

                                AtomicBoolean bannerChanged = new AtomicBoolean(false);
                                currentBannerInfo = getNewBannerInfo(bannerChanged);

                                if (currentBannerInfo != null && bannerChanged.get()) {
                                    // Elapsed time is reset only for a newly chosen banner; an
                                    // unchanged single banner stays due, so each tick re-runs the
                                    // selection.
                                    currentBannerInfo.setElapsedTime(0);

                                    // The lambda reads currentBannerInfo again when it runs and
                                    // does nothing if it has become null by then.
                                    JsonHelper.getInstance().execute(() -> {
                                        try {
                                            if (currentBannerInfo != null) {
                                                BrowserApp.getBus(DownloadUtils.getContext()).post(new DefaultBannerCallback(null, currentBannerInfo));

                                                // Raising the in-memory count makes getNewBannerInfo
                                                // prefer other banners next time; id and count are
                                                // copied so the store write keeps these values even
                                                // if the banner changes.
                                                currentBannerInfo.setShownCounter(currentBannerInfo.getShownCounter() + 1);
                                                long id = currentBannerInfo.getId();
                                                long showCount = currentBannerInfo.getShownCounter();
                                                getIOThread().execute(() -> {
                                                    try {
                                                        DownloadStore.getInstance(DownloadUtils.getContext()).updateBannerShownCounter(id, showCount);
                                                    } catch (Throwable error) {
                                                        error.printStackTrace();
                                                    }
                                                });
                                            }
                                        } catch (Throwable error) {
                                            error.printStackTrace();
                                        }
                                    });
                                }
                            } else {
                                // Adds wall time since the previous tick, e.g. lastTime 1000 and
                                // now 1500 add 500 ms; skipped while lastTime is 0.
                                if (currentBannerInfo != null && lastTime > 0) {
                                    currentBannerInfo.setElapsedTime(currentBannerInfo.getElapsedTime() + System.currentTimeMillis() - lastTime);
                                }
                            }

                            // Updated after both branches, so the tick that rotates also becomes
                            // the baseline for the new banner.
                            lastTime = System.currentTimeMillis();
                        } else {
                            // Clearing the baseline keeps time spent during a reload from being
                            // counted.
                            lastTime = 0;
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            }, 0, 500);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public synchronized void save(String json, String removeIdsCSV, String inactiveIdsCSV, String expireIdsCSV) {
        try {
            // Each CSV is split on commas; ids that DownloadUtils.parseId turns into 0 or less are
            // dropped, duplicates collapse in the set, and the store is called only if any ids
            // remain.
            if (!TextUtils.isEmpty(removeIdsCSV)) {
                String[] idsStr = removeIdsCSV.split(",");
                Set<Long> idSet = new HashSet<>(idsStr.length);
                for (String s : idsStr) {
                    long id = DownloadUtils.parseId(s);
                    if (id > 0) {
                        idSet.add(id);
                    }
                }
                if (idSet.size() > 0) DownloadStore.getInstance(DownloadUtils.getContext()).deleteBannerDetails(idSet);
            }

            if (!TextUtils.isEmpty(inactiveIdsCSV)) {
                String[] idsStr = inactiveIdsCSV.split(",");
                Set<Long> idSet = new HashSet<>(idsStr.length);
                for (String s : idsStr) {
                    long id = DownloadUtils.parseId(s);
                    if (id > 0) {
                        idSet.add(id);
                    }
                }
                // Inactive ids and expired ids both go to disableBanners.
                if (idSet.size() > 0)
                    DownloadStore.getInstance(DownloadUtils.getContext()).disableBanners(idSet);
            }

            if (!TextUtils.isEmpty(expireIdsCSV)) {
                String[] idsStr = expireIdsCSV.split(",");
                Set<Long> idSet = new HashSet<>(idsStr.length);
                for (String s : idsStr) {
                    long id = DownloadUtils.parseId(s);
                    if (id > 0) {
                        idSet.add(id);
                    }
                }
                if (idSet.size() > 0)
                    DownloadStore.getInstance(DownloadUtils.getContext()).disableBanners(idSet);
            }

            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<List<BannerDetail>>() {
                }.getType();
                // The JSON must be an array of BannerDetail objects, which are upserted with the
                // flag false.
                List<BannerDetail> banners = (List<BannerDetail>) JsonHelper.getInstance().fromJson(json, type);

                DownloadStore.getInstance(DownloadUtils.getContext()).upsertBanners(banners, false);
            }

            // Reloads from the store and re-enables rotation unless the settings say ad-free; the
            // timer is not restarted here.
            load(!DownloadUtils.getSettings(DownloadUtils.getContext()).isAdFree());
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public void setNetworkAdShowingAndNotify(Activity activity, boolean enable) {
        // Without an activity the map is not touched and the event carries key 0.
        int hashCode = 0;
        if (activity != null) hashCode = activity.hashCode();
        if (activity != null) networkAdShowing.put(hashCode, enable);

        try {
            // The event carries the current banner only when enable is false; when true its banner
            // is null.
            BrowserApp.getBus(DownloadUtils.getContext()).post(new DefaultBannerCallback(hashCode, enable ? null : BannerManager.getInstance().getCurrentAd()));
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
}
