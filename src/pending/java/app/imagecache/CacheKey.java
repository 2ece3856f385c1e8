/*
 * Holds a CacheConfig and a gc.i_2 built from the given capacity; equals accepts any CacheKey and
 * hashCode is the class's own hash, so any two instances match as map keys.
 */
package app.imagecache;

public final class CacheKey {
    public final gc.i_2 bytes;
    public final CacheConfig key;

    public CacheKey(int capacity, CacheConfig config) {
        this.key = config;
        this.bytes = new gc.i_2(capacity);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof CacheKey;
    }

    @Override
    public final int hashCode() {
        return CacheKey.class.hashCode();
    }
}
