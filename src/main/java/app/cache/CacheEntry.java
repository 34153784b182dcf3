/*
 * Holds one cached string with its store time and lifetime, both in milliseconds.
 */
package app.cache;

public final class CacheEntry {
    public String value;
    public long timestamp;
    public long ttlMillis;
}
