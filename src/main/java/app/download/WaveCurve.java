/*
 * Collects up to ten points, each an integer time with three floats, builds a CurveSampler from
 * them, and separately evaluates a periodic waveform. generate sorts the points by time with
 * Sorter, keeps one row per distinct time, scales times by 0.01 and passes the arrays to
 * CurveSampler.create. evaluate picks its formula from shape, the highest shape given to any
 * addPoint.
 */
package app.download;

import java.lang.reflect.Array;
import java.text.DecimalFormat;

public abstract class  WaveCurve
{
    public CurveSampler sampler;

    public String description ;
    public long time;

    public int pointCount;
    public int shape = 0;
    /**
     * Capacity is fixed at ten; addPoint never grows these arrays, so an eleventh point throws
     * ArrayIndexOutOfBoundsException.
     */
    public int[] times = new int[10];
    public float[][] values = (float[][]) Array.newInstance(float.class, 10, 3);
    public float[] scratch = new float[3];
    public boolean dirty = false;
    public float lastValue = Float.NaN;
    public static float TWO_PI = 6.2831855f;

    @Override
    public String toString() {
        String s = description;
        DecimalFormat df = new DecimalFormat("##.##");

        for (int i = 0; i < pointCount; i++) {
            s += "[" + times[i] + " , " + df.format(values[i][0]) + " , " + df.format(values[i][1]) + " , " + df.format(values[i][2]) + "] ";
        }
        return s;
    }


    public void generate(int onedForInterpolate) {

        if (pointCount == 0) {
            System.err.println("Error no points added to " + description);
            return;
        }

        Sorter.sort(times, values, 0, pointCount - 1);
        int distinct = 1;

        // Counts runs of equal times in the sorted array; times {0, 50, 50, 100} give 3, and 50
        // later becomes 0.5.
        for (int i = 1; i < pointCount; i++) {
            if (times[i] != times[i - 1]) distinct++;
        }

        if (distinct == 0) {
            distinct = 1;
        }

        double[] time = new double[distinct];
        double[][] value = new double[distinct][3];
        int k = 0;

        for (int i = 0; i < pointCount; i++) {
            // Only the first row of each run is kept; the quicksort is not stable, so which of
            // several rows sharing a time survives is not fixed.
            if (i > 0 && times[i] == times[i - 1]) {
                continue;
            }

            time[k] = times[i] * 0.01;
            value[k] = new double[]{values[i][0] , values[i][1], values[i][2]};
            k++;
        }

        sampler = CurveSampler.create(onedForInterpolate, time, value);
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void addPoint(int timeOffset, float y1, float y2, int shape, float y3) {
        times[pointCount] = timeOffset;
        values[pointCount][0] = y1;
        values[pointCount][1] = y2;
        values[pointCount][2] = y3;
        this.shape = Math.max(this.shape, shape);
        pointCount++;

    }

    /**
     * Shape 0 and values above 6 fall through to the sine, and case 1 gives only the sign of x;
     * case 6 at x = 0.25 gives 4x = 1, then 1 - |1 - 2| = 0, then 1 - 0 = 1.
     */
    public float evaluate(float x) {
        switch (shape) {
            case 1:
                return Math.signum(x * TWO_PI);

            case 2:
                x = Math.abs(x);
                return 1f - x;

            case 3:
                // For x = 0.25 this is 1.5 - 1 = 0.5; Java % keeps the dividend's sign, so for x
                // below -0.5 results fall under -1.
                return ((x * 2f + 1f) % 2f) - 1f;

            case 4:
                return 1f - ((x * 2f + 1f) % 2f);

            case 5:
                return (float)Math.cos(x * TWO_PI);

            case 6:
                float x_ = (x * 4f) % 4f;
                x_ = 1f - Math.abs(x_ - 2f);

                return 1f - x_ * x_;

            default:
                return (float)Math.sin(x * TWO_PI);
        }
    }

    public void setTime(long time) {
        this.time = time;
    }

    public static class Sorter {

        // iterative quicksort that keeps the value rows aligned with their keys
        public static void sort(int[] key, float[][] value, int low, int high) {
            // Ranges are pushed high then low and popped low then high; both sides of each
            // partition are pushed, and empty or one-element ranges are dropped by the low < high
            // test.
            int[] stack = new int[key.length + 10];
            int pointer = 0;
            stack[pointer++] = high;
            stack[pointer++] = low;

            while (pointer > 0) {
                low = stack[--pointer];
                high = stack[--pointer];

                if (low < high) {
                    int p = partition(key, value, low, high);
                    stack[pointer++] = p - 1;
                    stack[pointer++] = low;
                    stack[pointer++] = high;
                    stack[pointer++] = p + 1;

                }
            }
        }

        /**
         * Uses the last key as pivot, swaps keys not above it to the front, and returns the
         * pivot's final index; keys {30, 10, 20} become {10, 20, 30} and the result is 1.
         */
        public static int partition(int[] arr, float[][] value, int low, int high) {
            int pivot = arr[high];
            int i = low; // place for swapping

            for (int j = low; j < high; j++) {
                if (arr[j] <= pivot) {
                    swap(arr, value, i, j);
                    i++;
                }
            }

            swap(arr, value, i, high);

            return i;
        }

        public static void swap(int[] arr, float[][] value, int i, int j) {
            int tmpKey = arr[i];
            arr[i] = arr[j];
            arr[j] = tmpKey;
            float[] tmp = value[i];
            value[i] = value[j];
            value[j] = tmp;
        }

    }

}
