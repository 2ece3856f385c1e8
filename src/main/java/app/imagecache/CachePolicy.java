/*
 * Immutable cache settings that pair an on/off flag with a byte limit; DEFAULT turns caching off
 * and sets a limit of zero.
 */
package app.imagecache;

public final class CachePolicy {
    public static final CachePolicy DEFAULT = new CachePolicy(0, false);
    public final boolean enabled;
    public final int maxSizeBytes;

    public CachePolicy(int maxSizeBytes, boolean enabled) {
        this.enabled = enabled;
        this.maxSizeBytes = maxSizeBytes;
    }
}
