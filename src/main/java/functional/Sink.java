package functional;

/**
 * Consumer of a single value that returns nothing.
 */
public interface Sink<T> {
  void accept(T t);
}
