package functional;

/**
 * Type tag with no members; it only carries a type parameter.
 */
public interface Marker<T> {
}
