package functional;

/**
 * Consumer of a primitive long, so callers avoid boxing.
 */
public interface LongSink {

  void accept(long t);
}
