/*
 * Base class for closeable cache entries that expose image metadata and a buffered byte source
 * whose reads may throw IOException.
 */
package app.imagecache;

import java.io.Closeable;

public abstract class CacheSnapshot implements Closeable {
    public abstract coil.decode.ImageSource.Metadata info();

    public abstract okio.BufferedSource source() throws java.io.IOException;
}
