/*
 * Drops items whose key, computed by the subclass's keyOf, was already seen. Keys are remembered
 * across filter calls until clear, so repeated batches yield only new items, in first-seen order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

abstract public class DistinctFilter<K, D> {

    private HashSet<K> seenKeys = new HashSet<>();

    public List<D> filter(D[] datum) {
        List<D> out = new ArrayList<>(datum.length);
        for(D data : datum) {
            final K key = keyOf(data);
            if(!seenKeys.contains(key)) {
                seenKeys.add(key);
                out.add(data);
            }
        }
        return out;
    }

    protected abstract K keyOf(D data);

    public void clear() {
        seenKeys.clear();
    }

}
