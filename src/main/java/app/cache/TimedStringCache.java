/*
 * Process-wide string cache shared through one static map: put stamps each value with the current
 * time and a one-day lifetime, storing null as an empty string, and get returns it only while that
 * lifetime lasts. Stale entries are removed with the two-argument remove, so an entry a concurrent
 * put has just replaced is kept.
 */
package app.cache;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TimedStringCache {

    public static final ConcurrentHashMap entries = new ConcurrentHashMap();

    public static String get(String key) {

        ConcurrentHashMap map = entries;

        if (map != null) {

            CacheEntry entry = (CacheEntry) map.get(key);
            if (entry != null) {

                long cachedAt = entry.timestamp;
                long ttl = entry.ttlMillis;

                // Fresh while elapsed time stays below the lifetime: stored at 1000 with ttl
                // 86400000, it is returned at 86400999 but not at 86401000.
                if (System.currentTimeMillis() - cachedAt < ttl) {

                    String stored = entry.value;

                    if (stored != null) {
                        return stored;
                    }
                }

                // expired or empty entries are dropped
                map.remove(key, entry);
                return null;
            }
        }

        return null;
    }

    public static void put(String key, String value) {
        if (value == null) {
            value = "";
        }

        ConcurrentHashMap map = entries;

        // A new entry is stored, so each put restarts its one-day lifetime.
        CacheEntry entry = new CacheEntry();

        entry.value = value;
        // entries live for one day
        entry.ttlMillis = 86400000L;
        entry.timestamp = System.currentTimeMillis();

        map.put(key, entry);
    }
}
