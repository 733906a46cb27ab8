package app.download;

/**
 * Samples values along t; each subclass fills the output array, with one slot per value dimension.
 */
public abstract class CurveSampler {

    public static CurveSampler createMonotonic(int[] knots, double[] in_t, double[][] in_y) {
        return new MonotonicCurve(knots, in_t, in_y);
    }

    /**
     * A single time point always gives a constant curve, whatever type is asked for. CUBIC gives a
     * smooth curve; every other value falls to the piecewise default.
     */
    public static CurveSampler create(int splines, double[] t, double w_array[][]) {
        if (t.length == 1) {
            splines = SINGLE_VALUE;
        }
        switch (splines) {
            case CUBIC:
                return new SmoothCurve(t, w_array);
            default:
                return new PiecewiseCurve(t, w_array);
            case SINGLE_VALUE:
                return new SingleValueCurve(t[0], w_array[0]);
        }
    }

    /**
     * Writes the position at t into v.
     */
    abstract public void getPos(double t, float[] v);

    /**
     * Get Position at t on a curve
     */
    abstract public void getPos(double t, double[] v);


    /**
     * Get velocity at t on a curve
     */
    abstract public void getSlope(double t, double[] v);

    /**
     * Get the single value at a t on a curve
     */
    abstract public double getPos(double t, int j);

    /**
     * Get the t_pos for curve
     */
    abstract public double[] getTimePoints();

    /**
     * Get the single computed velocity at a t on a curve
     */
    abstract public double getSlope(double t, int j);

    private static final int SINGLE_VALUE = 2;
    private static final int CUBIC = 0;

    /**
     * Returns the same values for every t and a slope of zero, since the curve is constant.
     */
    public static class SingleValueCurve extends CurveSampler {
        public double time;
        public double[] values;

        public SingleValueCurve(double time, double[] value) {
            this.time = time;
            this.values = value;
        }

        @Override
        public void getPos(double t, float[] v) {
            // The output array must be at least as long as values; only that many slots are
            // written.
            for (int i = 0; i < values.length; i++) {
                v[i] = (float) values[i];
            }
        }

        @Override
        public void getPos(double t, double[] v) {
            System.arraycopy(values, 0, v, 0, values.length);
        }

        @Override
        public void getSlope(double t, double[] v) {
            for (int i = 0; i < values.length; i++) {
                v[i] = 0;
            }
        }

        @Override
        public double[] getTimePoints() {
            // A new array is returned on each call, so callers may change it.
            return new double[]{time};
        }

        @Override
        public double getPos(double t, int j) {
            return values[j];
        }

        @Override
        public double getSlope(double t, int j) {
            return 0;
        }
    }
}
