package app.download;

/**
 * The page grabber's filter: the size range of the files it lists (each bound with its unit, "KB"
 * or "MB"; 0 for no bound) and the list's sort order. Kept by AppSettings.saveFilter / getFilter.
 */
public class ColorScheme {

    /**
     * A new instance has both bounds 0, meaning no bound, and null units. A bound means nothing
     * without its unit: 2.5 with "MB" and 2.5 with "KB" are different limits.
     */
    private double minSize;
    private String minUnit;
    private double maxSize;
    private String maxUnit;
    private int sortId;

    public double getMinSize() {
        return minSize;
    }

    public void setMinSize(double minSize) {
        this.minSize = minSize;
    }

    public String getMinUnit() {
        return minUnit;
    }

    public void setMinUnit(String minUnit) {
        this.minUnit = minUnit;
    }

    public double getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(double maxSize) {
        this.maxSize = maxSize;
    }

    public String getMaxUnit() {
        return maxUnit;
    }

    public void setMaxUnit(String maxUnit) {
        this.maxUnit = maxUnit;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }
}
