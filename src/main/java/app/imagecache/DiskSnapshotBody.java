/*
 * Snapshot of a cached file that is read through an okio FileSystem. source() opens the file once
 * and hands back the same buffered stream on later calls. close() marks the body closed and
 * releases that stream and the associated editor or snapshot. Both methods are synchronized on the
 * instance, so opening and closing cannot interleave.
 */
package app.imagecache;

import java.io.Closeable;

import okhttp3.internal.Util;

import okio.BufferedSource;
import okio.FileSystem;
import okio.Okio;
import okio.Path;

public final class DiskSnapshotBody extends CacheSnapshot {
    public boolean bodyClosed;
    public BufferedSource bufferedBodySource;
    public final FileSystem diskFs;
    public final Closeable editorOrSnapshot;
    public final Path file;
    public final String headerContentType;

    public DiskSnapshotBody(Path file, FileSystem diskFs, String headerContentType, Closeable editorOrSnapshot) {
        this.file = file;
        this.diskFs = diskFs;
        this.headerContentType = headerContentType;
        this.editorOrSnapshot = editorOrSnapshot;
    }

    @Override
    public final coil.decode.ImageSource.Metadata info() {
        return null;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final synchronized void close() {
        this.bodyClosed = true;
        BufferedSource current = this.bufferedBodySource;
        if (current != null) {
            Util.closeQuietly(current);
        }
        Closeable closeable = this.editorOrSnapshot;
        if (closeable != null) {
            Util.closeQuietly(closeable);
        }
    }

    @Override
    public final synchronized BufferedSource source() throws java.io.IOException {
        if (this.bodyClosed) {
            throw new IllegalStateException("closed");
        }
        BufferedSource current = this.bufferedBodySource;
        if (current != null) {
            return current;
        }
        return this.bufferedBodySource = Okio.buffer(this.diskFs.source(this.file));
    }
}
