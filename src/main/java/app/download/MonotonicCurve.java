package app.download;

import androidx.constraintlayout.core.motion.utils.ArcCurveFit;

/**
 * The CurveSampler that CurveSampler.createMonotonic hands out; the served ArcCurveFit does the work.
 */
public class MonotonicCurve extends CurveSampler {
    public final ArcCurveFit fit;

    public MonotonicCurve(int[] knots, double[] t, double[][] y) {
        // The knots, times and values go to ArcCurveFit without being copied here, and every query
        // below is answered by that fit.
        fit = new ArcCurveFit(knots, t, y);
    }

    @Override
    public void getPos(double t, float[] v) {
        fit.getPos(t, v);
    }

    @Override
    public void getPos(double t, double[] v) {
        fit.getPos(t, v);
    }

    @Override
    public void getSlope(double t, double[] v) {
        fit.getSlope(t, v);
    }

    @Override
    public double getPos(double t, int j) {
        return fit.getPos(t, j);
    }

    @Override
    public double[] getTimePoints() {
        return fit.getTimePoints();
    }

    @Override
    public double getSlope(double t, int j) {
        return fit.getSlope(t, j);
    }
}
