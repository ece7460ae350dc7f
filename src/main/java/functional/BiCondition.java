package functional;

/**
 * Predicate over two arguments.
 */
public interface BiCondition<T1, T2> {
  boolean test(T1 t1, T2 t2);
}
