/*
 * Pairs a value with a double time; both fields are public and mutable.
 */
package app.media;

public class TimedItem<T> {
  public T value;
  public double time;

  public TimedItem(T v, double t) {
    value = v;
    time = t;
  }

}
