/*
 * Holds a rectangle given by its top, left, bottom and right edges plus a weight, and derives its
 * width and height from those edges.
 */
package app.download;

public class Bounds {
    public float weight;
    public int top;
    public int left;
    public int bottom;
    public int right;

    public int getHeight() {
        return bottom - top;
    }

    public int getWidth() {
        return right - left;
    }
}
