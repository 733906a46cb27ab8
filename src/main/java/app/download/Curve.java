/*
 * Collects control points and builds a curve from them: a Spline that interpolates three value
 * columns per point, combined with a constraintlayout Oscillator shaped by each point's percent
 * value. addPoint stores a point and overwrites the shared type, mode and label. generate sorts
 * the points by position and builds the Spline and a CurveSampler. getValue and getSlope read from
 * that Spline, so generate must run before either is called.
 */
package app.download;

import androidx.constraintlayout.core.motion.utils.Oscillator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class Curve {
	public String name;

	public Spline spline;
	public int type = 0;
	public String label = null;
	public int mode = 0;


	public CurveSampler sampler;

	public String toString() {
		String output = name;
		DecimalFormat form = new DecimalFormat("##.##");
		for (Point2 pnt : points) {
			output += "[" + pnt.position + " , " + form.format(pnt.value0) + "] ";
		}
		return output;
	}

	public ArrayList<Point2> points = new ArrayList<Point2>();

	/**
	 * Every call overwrites type and label, so the last point added decides them; a mode of -1
	 * keeps the current mode. onAddPoint runs before label is updated.
	 */
	public void addPoint(int position, int type, String label, int mode, float maxValue, float minValue, float maxAngle, float minAngle, Object optional) {
		// Point2 takes its float arguments as percent, value1, value2 and value0, so maxValue
		// becomes percent and minAngle becomes value0.
		points.add(new Point2(position, maxValue, minValue, maxAngle, minAngle));
		if (mode != -1) {
			this.mode = mode;
		}
		this.type = type;
		onAddPoint(optional);

		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addPoint(int position, int type, String label, int mode, float maxValue, float minValue, float maxAngle, float minAngle) {
		points.add(new Point2(position, maxValue, minValue, maxAngle, minAngle));
		if (mode != -1) {
			this.mode = mode;
		}
		this.type = type;
		this.label = label;
	}


	public void generate(float maxTime) {
		int count = points.size();
		if (count == 0) {
			return;
		}
		// Puts the points in increasing position order before they are copied into the arrays, so
		// the Spline's xs increase too.
		Collections.sort(points, new Comparator<Point2>() {
			public int compare(Point2 p1, Point2 p2) {
				return Integer.compare(p1.position, p2.position);
			}
		});
		double[] t = new double[count];
		double[][] y = new double[count][3];
		spline = new Spline(this.type, label, mode, count);
		int i = 0;
		for (Point2 pnt : points) {
			float maxP = pnt.percent;
			// Curve's own sampler uses percent times 0.01 as its key, so 50 becomes 0.5, while the
			// Spline uses position divided by 100.
			t[i] = 0.01 * maxP; 
			y[i][0] = pnt.value0;
			y[i][1] = pnt.value1;
			y[i][2] = pnt.value2;
			spline.setPoint(i, pnt.position, maxP, pnt.value1, pnt.value2, pnt.value0);
			i++;
		}
		spline.generate(maxTime);
		sampler = CurveSampler.create(0, t, y);
	}

	public boolean isModeOne() {
		return mode == 1;
	}

	public void onAddPoint(Object frame) {
	}

	public float getValue(float age) {
		return (float) spline.getValue(age);
	}

	public float getSlope(float age) {
		return (float) spline.getSlope(age);
	}


	public static class Spline {
		public int type;
		public float period;
		public Oscillator monotoneCurve = new Oscillator();
		public CurveSampler sampler;
		public final int col0 = 0;
		public final int col1 = 1;
		public final int col2 = 2;
		public final int mode;
		public float[] values0;
		public double xs[];
		public float ys[];
		public float values1[];
		public float values2[];
		public float values3[];
		public double sample[];
		public double derivative[];


		public Spline(int type, String attribute, int mode, int count) {
			this.type = type;
			this.mode = mode;
			monotoneCurve.setType(type, attribute);
			values0 = new float[count];
			xs = new double[count];
			ys = new float[count];
			values1 = new float[count];
			values2 = new float[count];
			values3 = new float[count]; 
		}


		public void generate(float maxTime) {
			this.period = maxTime;
			int count = this.xs.length;
			double[][] data = new double[count][3];
			sample = new double[this.values0.length + 2];
			derivative = new double[this.values0.length + 2];
			// If the points do not reach 0 or 1, the first or last phase value is also added at
			// that end, so the Oscillator gets points at both 0 and 1.
			if (xs[0] > 0.0) { 
				monotoneCurve.addPoint(0.0, ys[0]);
			}
			if (xs[xs.length - 1] < 1.0) { 
				monotoneCurve.addPoint(1.0, ys[xs.length - 1]);
			}
			// Each row holds values1, values2 and values0 in columns 0, 1 and 2, which is the
			// order getValue reads them back.
			for (int j = 0; j < data.length; j++) {
				data[j][this.col0] = this.values1[j];
				data[j][this.col1] = this.values2[j];
				data[j][this.col2] = this.values0[j];
				monotoneCurve.addPoint(xs[j], ys[j]);
			}
			monotoneCurve.normalize();

			// With one point there is nothing to interpolate, so getValue falls back to that
			// point's stored values.
			if (xs.length > 1) {

				sampler = CurveSampler.create(0, xs, data); 
			} else {
				sampler = null;
			}
		}

		public double getValue(float x) {

			if (sampler != null) {
				sampler.getPos(x, sample);
			} else {
				sample[0] = values1[0];
				sample[1] = values2[0];
				sample[2] = values0[0];
			}
			// Returns column 0 plus the oscillator value at x, with column 1 as its phase, times
			// column 2; columns 1, 0, 2 and an oscillator value of 0.5 give 2.
			return sample[0] + (monotoneCurve.getValue(x, sample[1])) * sample[2];
		}

	
		public double getSlope(float x) {

			if (sampler != null) {
				sampler.getSlope(x, derivative);
				sampler.getPos(x, sample);
			} else {
				derivative[0] = 0;
				derivative[1] = 0;
				derivative[2] = 0;
			}
			// Applies the product rule to getValue: the rate of column 0, plus the oscillator
			// times the rate of column 2, plus the oscillator slope (given column 1's rate) times
			// column 2.
			return derivative[0] + (monotoneCurve.getValue(x, sample[1])) * derivative[2] + (monotoneCurve.getSlope(x, sample[1], derivative[1])) * sample[2];
		}
		public void setPoint(int i, int position, float phase, float v, float w, float u) {
			// position is divided by 100, so a position of 25 becomes x 0.25.
			this.xs[i] = position / 100.0;
			this.ys[i] = phase;
			this.values1[i] = v;
			this.values2[i] = w;
			this.values0[i] = u;
		}
	} 

	public static class Point2 {
		public Point2(int position, float v, float w, float u, float t) {
			this.position = position;
			this.value0 = t;
			this.value1 = w;
			this.percent = v;
			this.value2 = u;
		}

		public int position;
		public float value0;
		public float value1;
		public float percent;
		public float value2;
	}
}
