/*
 * Memoizes TextStyler.resolve results for each resource id in a static map until clear is called.
 */
package app.taxi.ui;

import java.util.HashMap;

/**
 * Кэш значений TextStyler по идентификатору.
 */
public class ValueCache {
    private static HashMap<Integer, Integer> cache = new HashMap<Integer, Integer>();

    public static void clear() {
        cache.clear();
    }

    public static int get(int resId) {
        Integer value = cache.get(resId);
        // On a miss, the value is resolved once and stored.
        if (value != null) return value;
        value = TextStyler.resolve(resId);
        cache.put(resId, value);
        return value;
    }
}
