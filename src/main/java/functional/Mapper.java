package functional;

/**
 * Function from one value to a result.
 */
public interface Mapper<T, R> {
  R apply(T t);
}
