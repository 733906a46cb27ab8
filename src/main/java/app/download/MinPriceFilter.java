package app.download;

import com.amazon.device.ads.DTBAdResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BidCache's visitor for a bid priced above the minimum: each cached entry goes to BidCache.collectMinPrice.
 */
public final class MinPriceFilter implements ThreadMap.EntryVisitor<Map.Entry<DTBAdResponse, Long>> {
    public final BidCache cache;
    public final List<DTBAdResponse> expired;
    public final AtomicReference<DTBAdResponse> best;
    public final float minPriceValue;

    public MinPriceFilter(BidCache cache, List<DTBAdResponse> expired, AtomicReference<DTBAdResponse> best, float minPriceValue) {
        this.cache = cache;
        this.expired = expired;
        this.best = best;
        this.minPriceValue = minPriceValue;
    }

    @Override
    public void visit(Map.Entry<DTBAdResponse, Long> entry) {
        // The same list and reference go to every call, so what collectMinPrice puts there builds
        // up across all entries.
        cache.collectMinPrice(expired, best, minPriceValue, entry);
    }

    @Override
    public boolean isStopped() {
        // Never stops, so every cached entry is visited.
        return false;
    }
}
