package app.download;

import com.amazon.device.ads.DTBAdResponse;

import java.util.List;
import java.util.Map;

/**
 * BidCache's pruning visitor: gathers the expired cached responses (BidCache.collectExpired).
 */
public final class ResponseListCollector implements ThreadMap.EntryVisitor<Map.Entry<DTBAdResponse, Long>> {
    public final List<DTBAdResponse> expired;

    public ResponseListCollector(List<DTBAdResponse> expired) {
        this.expired = expired;
    }

    @Override
    public void visit(Map.Entry<DTBAdResponse, Long> entry) {
        // Fills the caller's list in place; the visitor keeps no results of its own.
        BidCache.collectExpired(expired, entry);
    }

    @Override
    public boolean isStopped() {
        // Never stops early, so every cache entry is visited.
        return false;
    }
}
