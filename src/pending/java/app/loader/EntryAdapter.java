/*
 * Size-bounded cache that weighs each entry by its own size field. When an entry leaves the cache,
 * its key, bitmap, extras and size are passed to the download manager's loader.
 */
package app.loader;

import app.scroll.BoundedCache;
import app.work2.DownloadManager;

import d4.Loader;

public final class EntryAdapter extends BoundedCache {

    public final DownloadManager resources;

    public EntryAdapter(int maxSize, DownloadManager resources) {
        super(maxSize);
        this.resources = resources;
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        return ((KeyNavListener) value).size;
    }

    @Override
    public final void entryRemoved(Object key, Object oldValue, Object newValue) {
        KeyNavListener removed = (KeyNavListener) oldValue;
        ((Loader) resources.loader).load((CacheKey) key, removed.bitmap, removed.extras, removed.size);
    }
}
