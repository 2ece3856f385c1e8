package app.imagecache;

import java.io.Closeable;

import app.init.ImageUtils;

import uc.c0_2;
import uc.z_2;

public final class DiskSnapshotBody extends CacheSnapshot {
    public boolean bodyClosed;
    public c0_2 bufferedBodySource;
    public final uc.o_2 diskFs;
    public final Closeable editorOrSnapshot;
    public final z_2 file;
    public final String headerContentType;

    public DiskSnapshotBody(z_2 file, uc.o_2 diskFs, String headerContentType, Closeable editorOrSnapshot) {
        this.file = file;
        this.diskFs = diskFs;
        this.headerContentType = headerContentType;
        this.editorOrSnapshot = editorOrSnapshot;
    }

    @Override
    public final pc.l_2 info() {
        return null;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final synchronized void close() {
        this.bodyClosed = true;
        c0_2 current = this.bufferedBodySource;
        if (current != null) {
            ImageUtils.closeQuietly(current);
        }
        Closeable closeable = this.editorOrSnapshot;
        if (closeable != null) {
            ImageUtils.closeQuietly(closeable);
        }
    }

    @Override
    public final synchronized uc.k_2 source() {
        if (this.bodyClosed) {
            throw new IllegalStateException("closed");
        }
        c0_2 current = this.bufferedBodySource;
        if (current != null) {
            return current;
        }
        return this.bufferedBodySource = pc.d_2.c(this.diskFs.l(this.file));
    }
}
