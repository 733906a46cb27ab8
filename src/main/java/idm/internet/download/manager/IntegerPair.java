package idm.internet.download.manager;

/**
 * Two whole numbers: a download's state and its retry count, the lowest and highest value a
 * setting may take, or a navigation row's index in the full list and in the shown list (-1 while
 * hidden).
 */
public class IntegerPair {

    /**
     * first never changes after construction; only second can move, through setVisibleIndex.
     */
    private final int first;
    private int second;

    public IntegerPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * getState, getValue, getMin and getItemIndex all read the same field; the name only says
     * which use is meant.
     */
    public int getState() {
        return first;
    }

    public int getValue() {
        return first;
    }

    public int getRetries() {
        return second;
    }

    public int getMin() {
        return first;
    }

    public int getMax() {
        return second;
    }

    public int getItemIndex() {
        return first;
    }

    public int getVisibleIndex() {
        return second;
    }

    /**
     * A row shown again takes a new visible index while its item index stays.
     */
    public void setVisibleIndex(int visibleIndex) {
        this.second = visibleIndex;
    }
}
