package app.download;

import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

/**
 * The CurveSampler that CurveSampler.create hands out; the served MonotonicCurveFit does the work.
 */
public class SmoothCurve extends CurveSampler {
    public final MonotonicCurveFit fit;

    public SmoothCurve(double[] t, double[][] y) {
        fit = new MonotonicCurveFit(t, y);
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
