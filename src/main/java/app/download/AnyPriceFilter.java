package app.download;

import com.amazon.device.ads.DTBAdResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BidCache's visitor for a bid at any price: each cached entry goes to BidCache.collectAny.
 */
public final class AnyPriceFilter implements ThreadMap.EntryVisitor<Map.Entry<DTBAdResponse, Long>> {
    public final BidCache cache;
    public final List<DTBAdResponse> expired;
    public final AtomicReference<DTBAdResponse> best;

    public AnyPriceFilter(BidCache cache, List<DTBAdResponse> expired, AtomicReference<DTBAdResponse> best) {
        this.cache = cache;
        this.expired = expired;
        this.best = best;
    }

    @Override
    public void visit(Map.Entry<DTBAdResponse, Long> entry) {
        cache.collectAny(expired, best, entry);
    }

    @Override
    public boolean isStopped() {
        // It never asks to stop, so every cached entry is visited.
        return false;
    }
}
