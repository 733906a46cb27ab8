/*
 * Receives a filter list's total count and its cosmetic filters, network filters and hosts, one
 * call for each.
 */
package app.download;

public interface FilterListener {
    void totalCount(int count);

    void processCosmeticFilter(String cosmeticFilter) throws Exception;

    void processNetworkFilter(String networkFilter) throws Exception;

    void processNetworkHost(String networkHost) throws Exception;
}
