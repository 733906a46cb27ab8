/*
 * Samples a vector-valued curve by straight-line interpolation between knots, where samples[i]
 * holds the value at knots[i] and each value has samples[0].length components. The getPos variants
 * find the segment containing x and blend its end points. Outside the knot range they either hold
 * the end value or, when extrapolate is set, continue the end segment's line using the slope that
 * getSlope computes as that segment's difference quotient. Knots must be in strictly ascending
 * order, since each step divides by the gap between neighbors.
 */
package app.download;

public class PiecewiseCurve extends CurveSampler {
    public double[] knots;
    public double[][] samples;
    public boolean extrapolate = true;
    public double startSlope = Double.NaN;
    public double[] slopes;

    /**
     * Both arrays are kept by reference, so later changes by the caller or through getTimePoints
     * alter the curve; values must have at least one row.
     */
    public PiecewiseCurve(double[] times, double[][] values) {
        int length = times.length;
        int len = values[0].length;
        // Scratch buffer that getPos fills on each extrapolated call, so one instance must not
        // be sampled from two threads at once.
        slopes = new double[len];
        knots = times;
        samples = values;

        // startSlope stays NaN for samples of one or two components and is set to 0 for wider
        // ones.
        if (len > 2) {
            double lastx = 0;
            double lasty = 0;
            for (int i = 0; i < times.length; i++) {
                double x = values[i][0];
                double y = values[i][0];
                double h = i > 0 ? Math.hypot(x - lastx, y - lasty) : 0;
                lastx = x;
                lasty = y;
            }
            startSlope = 0;
        }

    }

    @Override
    public void getPos(double x, float[] v) {
        int n = knots.length;
        int dim = samples[0].length;
        // Extrapolation example: with knots {0, 1, 2} and samples {{0}, {10}, {30}}, at x = 3 the
        // end slope is (30 - 10) / 1 = 20, giving 30 + 1 * 20 = 50; with extrapolate off the
        // result is 30.
        if (extrapolate) {
            if (x <= knots[0]) {
                getSlope(knots[0], slopes);
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (samples[0][j] + (x - knots[0]) * slopes[j]);
                }
                return;
            } else if (x >= knots[n - 1]) {
                getSlope(knots[n - 1], slopes);
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (samples[n - 1][j] + (x - knots[n - 1]) * slopes[j]);
                }
                return;
            }
        } else {
            if (x <= knots[0]) {
                for (int j = 0; j < dim; j++) {

                    v[j] = (float) (samples[0][j]);
                }
                return;
            } else if (x >= knots[n - 1]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (samples[n - 1][j]);
                }
                return;
            }
        }
        // Inside the range, the first segment whose right knot exceeds x is used: x = 1.5 lands in
        // segment 1 with a = 0.5 and b = 0.5, so 10 * 0.5 + 30 * 0.5 = 20.
        for (int i = 0; i < n - 1; i++) {
            if (x == knots[i]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (samples[i][j]);
                }
            }
            if (x < knots[i + 1]) {
                double range = knots[i + 1] - knots[i];
                double a = (x - knots[i]) / range;
                double b = 1 - a;
                for (int j = 0; j < dim; j++) {

                    v[j] = (float) (samples[i][j] * b +
                            samples[i + 1][j] * a);
                }
                break;
            }
        }

    }

    @Override
    public double getSlope(double x, int j) {
        int n = knots.length;

        // x is clamped to the knot range, so every point before the first knot gets the first
        // segment's slope and every point past the last knot gets the last segment's.
        if (x < knots[0]) {
            x = knots[0];
        } else if (x >= knots[n - 1]) {
            x = knots[n - 1];
        }

        for (int i = 0; i < n - 1; i++) {
            // Because of <=, a point exactly on an inner knot takes the slope of the segment to
            // its left; in the example above, x = 1 gives (10 - 0) / 1 = 10.
            if (x <= knots[i + 1]) {
                double h = knots[i + 1] - knots[i];
                double t = (x - knots[i]) / h;
                return (samples[i + 1][j] - samples[i][j]) / h;
            }
        }
        return 0;
    }

    @Override
    public void getPos(double x, double[] v) {
        int n = knots.length;
        int dim = samples[0].length;
        if (extrapolate) {
            if (x <= knots[0]) {
                getSlope(knots[0], slopes);
                for (int j = 0; j < dim; j++) {
                    v[j] = (samples[0][j] + (x - knots[0]) * slopes[j]);
                }
                return;
            } else if (x >= knots[n - 1]) {
                getSlope(knots[n - 1], slopes);
                for (int j = 0; j < dim; j++) {
                    v[j] = (samples[n - 1][j] + (x - knots[n - 1]) * slopes[j]);
                }
                return;
            }
        } else {
            if (x <= knots[0]) {
                for (int j = 0; j < dim; j++) {

                    v[j] = (samples[0][j]);
                }
                return;
            } else if (x >= knots[n - 1]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (samples[n - 1][j]);
                }
                return;
            }
        }
        for (int i = 0; i < n - 1; i++) {
            if (x == knots[i]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (samples[i][j]);
                }
            }
            if (x < knots[i + 1]) {
                double range = knots[i + 1] - knots[i];
                double a = (x - knots[i]) / range;
                double b = 1 - a;
                for (int j = 0; j < dim; j++) {
                    v[j] = (samples[i][j] * b +
                            samples[i + 1][j] * a);
                }
                break;
            }
        }
    }

    @Override
    public void getSlope(double x, double[] slope) {
        int n = knots.length;
        double[][] ss = samples;
        int dim = ss[0].length;
        if (x <= knots[0]) {
            x = knots[0];
        } else {
            int last = n - 1;
            if (x >= knots[last]) {
                x = knots[last];
            }
        }
        // Fills slope for every component using the same segment rule as the single-component
        // getSlope; the array must hold at least as many entries as a sample has components.
        for (int i = 0; i < n - 1; i++) {
            if (x <= knots[i + 1]) {
                double h = knots[i + 1] - knots[i];
                double t = knots[i];
                for (int j = 0; j < dim; j++) {
                    slope[j] = (ss[i + 1][j] - ss[i][j]) / h;
                }
                break;
            }
        }
    }

    @Override
    public double[] getTimePoints() {
        // Returns the internal knot array itself, not a copy.
        return knots;
    }

    @Override
    public double getPos(double x, int j) {

        int n = knots.length;
        // Follows the same rules as the array forms but for component j alone, and it gets the end
        // slope directly instead of through the shared slopes buffer.
        if (extrapolate) {
            if (x <= knots[0]) {
                return samples[0][j] + (x - knots[0]) * getSlope(knots[0], j);
            } else if (x >= knots[n - 1]) {
                return samples[n - 1][j] + (x - knots[n - 1]) * getSlope(knots[n - 1], j);
            }
        } else {
            if (x <= knots[0]) {
                return samples[0][j];
            } else if (x >= knots[n - 1]) {
                return samples[n - 1][j];
            }
        }
        for (int i = 0; i < n - 1; i++) {
            if (x == knots[i]) {
                return samples[i][j];
            }
            if (x < knots[i + 1]) {
                double range = knots[i + 1] - knots[i];
                double a = (x - knots[i]) / range;
                double b = 1 - a;
                return samples[i][j] * b + samples[i + 1][j] * a;
            }
        }
        return 0;

    }
}
