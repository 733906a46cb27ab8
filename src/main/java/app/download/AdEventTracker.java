/*
 * Records display and playback metrics for one ad into a single event builder, which the
 * constructor opens and first tracks with the ad's source. The instance methods share that builder
 * and a lock over the shown, loaded and first-start timestamps. trackShown sets the shown time.
 * Until it does, trackTimed and the display delay in trackFirstStart add nothing, so trackShown
 * must run first for those to report. The static helpers return early on any null argument and
 * build a separate one-off event on each call.
 */
package app.download;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import com.applovin.impl.sdk.AppLovinAdBase;

public class AdEventTracker
{
    public final AppSdk sdk;
    public final EventLogger.EventBuilder eventBuilder;
    public final AdTimings timings;
    public final long createdAtMillis;
    /**
     * Guards the three timestamps below, so that each first-time check and its write happen
     * together across threads.
     */
    public final Object lock = new Object();

    /**
     * Stays 0 until trackShown runs with a positive creation time. Any value above 0 enables the
     * elapsed-time events.
     */
    public long shownAtMillis;
    public long loadedAtMillis;
    public long firstStartedAtMillis;

    public AdEventTracker(AppLovinAdBase ad, AppSdk sdk)
    {
        if ( ad == null )
        {
            throw new IllegalArgumentException( "No ad specified" );
        }
        else if ( sdk == null )
        {
            throw new IllegalArgumentException( "No sdk specified" );
        }

        this.sdk = sdk;
        timings = sdk.getTimings();
        eventBuilder = sdk.getEventLogger().newEvent( ad );
        eventBuilder.put( EventType.SOURCE, ad.getSource().ordinal() ).track();
        createdAtMillis = ad.getCreatedAtMillis();
    }

    public static void trackRenderResult(AdRenderResult renderResult, AppLovinAdBase ad, AppSdk sdk)
    {
        if ( ad == null || sdk == null || renderResult == null ) return;

        sdk.getEventLogger().newEvent( ad )
                .put( EventType.RENDER_DURATION, renderResult.getRenderDurationMillis() )
                .put( EventType.LOAD_DURATION, renderResult.getLoadDurationMillis() )
                .put( EventType.DECODE_DURATION, renderResult.getDecodeDurationMillis() )
                .put( EventType.BUFFER_DURATION, renderResult.getBufferDurationMillis() )
                .put( EventType.WAS_CACHED, renderResult.isCached() ? 1 : 0 ).track();
    }

    public static void trackFetchTimings(AppLovinAdBase ad, AppSdk sdk)
    {
        if ( ad == null || sdk == null ) return;

        sdk.getEventLogger().newEvent( ad )
                .put( EventType.FETCH_LATENCY, ad.getFetchLatencyMillis() )
                .put( EventType.FETCH_RESPONSE_SIZE, ad.getFetchResponseSize() )
                .track();
    }

    public static void trackLatency(long latencyMillis, AppLovinAdBase ad, AppSdk sdk)
    {
        if ( ad == null || sdk == null ) return;

        sdk.getEventLogger().newEvent( ad ).put( EventType.DELAY, latencyMillis ).track();
    }

    public void trackRenderStart()
    {
        trackTimed( EventType.RENDER_START );
    }

    public void trackRenderEnd()
    {
        trackTimed( EventType.RENDER_END );
    }

    public void trackRenderCancelled()
    {
        trackTimed( EventType.RENDER_CANCELLED );
    }

    /**
     * Only the first call with a value of at least 1 is kept. A renderedAtMillis of 0 or less
     * leaves the field unset, so a later call records again.
     */
    public void trackLoaded(long renderedAtMillis)
    {
        synchronized ( lock )
        {
            if ( loadedAtMillis < 1 )
            {
                loadedAtMillis = renderedAtMillis;

                eventBuilder.put( EventType.TIME_TO_DISPLAY, renderedAtMillis ).track();
            }
        }
    }

    public void trackSkipped()
    {
        eventBuilder.mark( EventType.RENDER_SKIPPED ).track();
    }

    /**
     * Puts the milliseconds since trackShown under the given type: shown at 1000 and now 3500
     * gives 2500. Before trackShown it tracks nothing.
     */
    public final void trackTimed(EventType eventType)
    {
        synchronized ( lock )
        {
            if ( shownAtMillis > 0 )
            {
                long shownDuration = System.currentTimeMillis() - shownAtMillis;
                eventBuilder.put( eventType, shownDuration ).track();
            }
        }
    }

    public void trackClose()
    {
        trackTimed( EventType.CLOSE_TIME );
    }

    public void trackExpire(long ttl)
    {
        eventBuilder.put( EventType.EXPIRE_TIME, ttl ).track();
    }

    public void trackFirstStart()
    {
        synchronized ( lock )
        {
            // Only the first call sets the start time. If the ad was not yet shown at that point,
            // DISPLAY_DELAY is never recorded, because later calls skip this block.
            if ( firstStartedAtMillis < 1 )
            {
                long now = System.currentTimeMillis();
                firstStartedAtMillis = now;

                if ( shownAtMillis > 0 )
                {
                    long displayDelay = firstStartedAtMillis - shownAtMillis;
                    eventBuilder.put( EventType.DISPLAY_DELAY, displayDelay ).track();
                }
            }
        }
    }

    public void trackPlayTime(long playDuration)
    {
        eventBuilder.put( EventType.PLAY_TIME, playDuration ).track();
    }

    public void trackPauseTime(long pauseDuration)
    {
        eventBuilder.put( EventType.PAUSE_TIME, pauseDuration ).track();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void trackShown()
    {
        long requestLatency = timings.getTime( TimingKey.LOAD_START );
        long renderLatency = timings.getTime( TimingKey.LOAD_END );
        // These timing values are put outside the lock and are tracked at the end even when the
        // creation time is not positive.
        eventBuilder.put( EventType.LOAD_START_TIMING, requestLatency ).put( EventType.LOAD_END_TIMING, renderLatency );

        synchronized ( lock )
        {
            // With no positive creation time, shownAtMillis stays 0 and every timed event stays
            // off.
            if ( createdAtMillis > 0 )
            {
                shownAtMillis = System.currentTimeMillis();

                long timeOnScreen = shownAtMillis - sdk.getSessionStartMillis();
                long activeTime = shownAtMillis - createdAtMillis;
                long inForeground = ActivityUtils.isAppInForeground( sdk.getContext() ) ? 1 : 0;
                long isInMultiWindow = 0;

                Activity currentActivity = sdk.getActivityTracker().getCurrentActivity();
                // Multi-window is reported as 1 only when the support check passes, a current
                // activity exists, and that activity is in multi-window mode. Otherwise it stays
                // 0.
                if ( RtlSupport.supportsMultiWindow() && currentActivity != null && currentActivity.isInMultiWindowMode() )
                {
                    isInMultiWindow = 1;
                }

                eventBuilder.put( EventType.TIME_ON_SCREEN, timeOnScreen )
                        .put( EventType.ACTIVE_TIME, activeTime )
                        .put( EventType.IN_FOREGROUND, inForeground )
                        .put( EventType.IN_MULTI_WINDOW, isInMultiWindow );
            }
        }

        // Tracks everything put so far as one event, carrying the timings and, when shown, the
        // screen values.
        eventBuilder.track();
    }
}
