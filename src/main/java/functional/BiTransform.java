package functional;

/**
 * Function of two arguments producing a result.
 */
public interface BiTransform<T1, T2, R> {
  R apply(T1 t1, T2 t2);
}
