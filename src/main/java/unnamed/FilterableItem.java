/*
 * Each item answers for itself whether it matches the filter's constraint string.
 */
package unnamed;

/**
 * An item the {@link AdapterContext} search filter can match.
 */
public interface FilterableItem {
    boolean filter(String constraint);
}
