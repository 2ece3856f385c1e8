/*
 * Passes every read, skip and close to the wrapped stream and tracks one extra value: available()
 * reports a fixed large count until some read returns -1, and reports 0 after that.
 */
package app.imagecache;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
    public final InputStream source;
    /**
     * Starts at 1073741824 and changes only to 0, when any read overload reaches end of stream;
     * reads that return data and skips never reduce it.
     */
    public int remaining = 1073741824;

    public LimitedInputStream(InputStream inputStream) {
        this.source = inputStream;
    }

    @Override // java.io.InputStream
    public final int available() {
        return this.remaining;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        this.source.close();
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        int read = this.source.read();
        if (read == -1) {
            this.remaining = 0;
        }
        return read;
    }

    /**
     * Skipped bytes leave remaining unchanged.
     */
    @Override // java.io.InputStream
    public final long skip(long count) throws IOException {
        return this.source.skip(count);
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer) throws IOException {
        int read = this.source.read(buffer);
        if (read == -1) {
            this.remaining = 0;
        }
        return read;
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = this.source.read(buffer, offset, length);
        if (read == -1) {
            this.remaining = 0;
        }
        return read;
    }
}
