/*
 * Produces a value of type T for a fraction between a start value and an end value.
 */
package app.download;

public interface Evaluator<T> {
  T evaluate(float fraction, T startValue, T endValue);
}
