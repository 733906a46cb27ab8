/*
 * Parses a list of numbers written as "name(v0, ..., vk)" and fits a SmoothCurve through them at
 * evenly spaced points on [0, 1], padded on both sides with shifted copies; value reads the
 * curve's position and evaluate reads its slope.
 */
package app.download;

import java.lang.reflect.Array;
import java.util.Arrays;

public class CurveSpline extends UnivariateFunction {
   public SmoothCurve spline;

   public CurveSpline(String text) {
      super();
      this.expression = text;
      double[] temp = new double[text.length() / 2];

      int start = text.indexOf('(') + 1;
      int end = text.indexOf(',', start);
      int idx = 0;
      // Each number ending in a comma is parsed here, then the last one up to ')'; "f(0, 0.5, 1)"
      // gives 0, 0.5, 1, and the array is trimmed to that count.
      while (end != -1) {
         temp[idx] = Double.parseDouble(text.substring(start, end).trim());
         start = end + 1;
         end = text.indexOf(',', start);
         idx++;
      }
      end = text.indexOf(')', start);
      temp[idx] = Double.parseDouble(text.substring(start, end).trim());
      temp = Arrays.copyOf(temp, idx + 1);

      spline = buildSpline(temp);
   }

   /**
    * The k values sit at x = i*h in the middle block of 3k - 2 knots; each value after the first
    * is also copied shifted by (+1, +1) into the right block and by (-1 - h, -1 - h) into the left
    * block, so x ascends across the array. For the values 0 and 1 (h = 1) the knots are (-1,-1),
    * (0,0), (1,1), (2,2).
    */
   public static SmoothCurve buildSpline(final double[] values) {
      int n = values.length * 3 - 2;
      double h = 1D / (values.length - 1D);
      double[][] ys = (double[][]) Array.newInstance(double.class, n, 1);
      double[] xt = new double[n];

      for (int i = 0; i < values.length; i++) {
         double v = values[i];
         ys[values.length - 1 + i][0] = v;
         xt[values.length - 1 + i] = i * h;

         if (i > 0) {
            double vp = v + 1D;
            ys[(values.length - 1) * 2 + i][0] = vp;
            xt[(values.length - 1) * 2 + i] = (i * h) + 1D;

            double vn = v - 1D - h;
            ys[i - 1][0] = vn;
            xt[i - 1] = (i * h) - 1D - h;
         }
      }

      SmoothCurve crv = new SmoothCurve(xt, ys);

      // Prints the curve's position at 0 and at 1 to standard output on every build.
      System.out.println(" 0 " + crv.getPos(0D, 0));
      System.out.println(" 1 " + crv.getPos(1D, 0));

      return crv;
   }

   @Override
   public double evaluate(final double x) {
      return spline.getSlope(x,0);
   }

   @Override
   public double value(double x) {
      return spline.getPos(x,0);
   }
}
