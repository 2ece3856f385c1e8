/*
 * Contract for a cache owner: look up an entry, and hear of bitmap loads, cache clears and removed
 * entries.
 */
package app.loader;

import android.graphics.Bitmap;

import java.util.Map;

public interface LoadCallback {

    CacheValue findEntry(CacheKey key);

    void onBitmapLoaded(CacheKey key, Bitmap bitmap, Map extras);

    void onCacheCleared();

    void onEntryRemoved(int size);
}
