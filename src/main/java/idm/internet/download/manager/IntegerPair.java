package idm.internet.download.manager;

/**
 * Two whole numbers: a download's state and its retry count, or the lowest and highest value a
 * setting may take.
 */
public class IntegerPair {

    private final int first;
    private final int second;

    public IntegerPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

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
}
