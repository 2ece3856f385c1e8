package app.imagecache;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * Wraps a source and records a failing read call before rethrowing it; the constructor used fixes
 * kind.
 */
public final class ThrowTrackingSource extends ForwardingSource {
    public final int kind;
    // kind 0: the caught exception
    public Object errorOrOwner;

    public ThrowTrackingSource(Source delegate) {
        super(delegate);
        this.kind = 0;
    }

    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        switch (this.kind) {
            default:
                // Any Exception, unchecked ones included, is stored in errorOrOwner, replacing the
                // owner slot's role for kind 0.
                try {
                    return super.read(sink, byteCount);
                } catch (Exception e) {
                    this.errorOrOwner = e;
                    throw e;
                }
        }
    }
}
