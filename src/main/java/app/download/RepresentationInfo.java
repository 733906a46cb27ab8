package app.download;

/**
 * Three values kept together (a DASH representation's language, name and size; an app's package
 * name, label and icon).
 */
public class RepresentationInfo<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    /**
     * Nothing here copies or checks the values; any of the three may be null.
     */
    public RepresentationInfo(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
