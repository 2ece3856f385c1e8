package app.imagecache;

import java.io.IOException;

import uc.i0_2;
import uc.i_2;
import uc.k_2;
import uc.q_2;

import wc.u_2;

/**
 * Wraps a source and records a failing x call before rethrowing it; the constructor used fixes
 * kind.
 */
public final class ThrowTrackingSource extends q_2 {
    public final int kind;
    // kind 0: the caught exception; kind 1: the owner that records the failure
    public Object errorOrOwner;

    public ThrowTrackingSource(i0_2 delegate) {
        super(delegate);
        this.kind = 0;
    }

    public ThrowTrackingSource(u_2 owner, k_2 source) {
        super(source);
        this.kind = 1;
        this.errorOrOwner = owner;
    }

    @Override
    public final long x(i_2 sink, long byteCount) throws IOException {
        switch (this.kind) {
            case 0:
                // Any Exception, unchecked ones included, is stored in errorOrOwner, replacing the
                // owner slot's role for kind 0.
                try {
                    return super.x(sink, byteCount);
                } catch (Exception e) {
                    this.errorOrOwner = e;
                    throw e;
                }
            default:
                // Only IOException is recorded, into the owner's r field; other exceptions pass
                // through unrecorded.
                try {
                    return super.x(sink, byteCount);
                } catch (IOException e) {
                    ((u_2) this.errorOrOwner).r = e;
                    throw e;
                }
        }
    }
}
