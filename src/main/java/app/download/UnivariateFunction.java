package app.download;

/**
 * The easing base that CurveSpline extends: an identity curve over its expression text. The
 * served Easing keeps its text field package-private, so this piece stands beside its one user.
 */
public class UnivariateFunction {
    public String expression = "identity";

    public double value(double x) {
        return x;
    }

    public double evaluate(double x) {
        // Returns 1 for every x, whatever value returns; expression is not read here.
        return 1;
    }
}
