package app.imagecache;

import java.io.Closeable;

/**
 * Subclasses supply info and a source; callers close them when done.
 */
public abstract class CacheSnapshot implements Closeable {
    public abstract pc.l_2 info();

    public abstract uc.k_2 source();
}
