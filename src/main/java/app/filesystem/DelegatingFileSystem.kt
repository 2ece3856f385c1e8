package app.filesystem

import okio.FileHandle as u_2
import okio.FileMetadata as n_2
import okio.FileSystem as o_2
import okio.Path as z_2
import okio.Sink as g0_2
import okio.Source as i0_2

class DelegatingFileSystem(
    val delegate: o_2
) : o_2() {
    override fun appendingSink(file: z_2, mustExist: Boolean): g0_2 = delegate.appendingSink(file, mustExist)

    override fun atomicMove(source: z_2, target: z_2) {
        delegate.atomicMove(source, target)
    }

    override fun createDirectory(path: z_2, mustCreate: Boolean) {
        delegate.createDirectory(path, mustCreate)
    }

    override fun delete(path: z_2, mustExist: Boolean) {
        delegate.delete(path, mustExist)
    }

    override fun canonicalize(path: z_2): z_2 = delegate.canonicalize(path)

    override fun createSymlink(source: z_2, target: z_2) = delegate.createSymlink(source, target)

    override fun listOrNull(dir: z_2): List<z_2>? = delegate.listOrNull(dir)?.sorted()

    override fun openReadWrite(file: z_2, mustCreate: Boolean, mustExist: Boolean): u_2 =
        delegate.openReadWrite(file, mustCreate, mustExist)

    /**
     * This builds a new list, so sort() works on a copy and never on the list the delegate
     * returned.
     */
    override fun list(dir: z_2): List<z_2> {
        val list = ArrayList<z_2>()
        for (path in delegate.list(dir)) {
            list.add(path)
        }
        list.sort()
        return list
    }

    override fun metadataOrNull(path: z_2): n_2? {
        // When symlinkTarget is null, the delegate's metadata is returned as is.
        val metadata = delegate.metadataOrNull(path) ?: return null
        val symlinkTarget = metadata.symlinkTarget ?: return metadata
        return n_2(metadata.isRegularFile, metadata.isDirectory, symlinkTarget, metadata.size, metadata.createdAtMillis,
            metadata.lastModifiedAtMillis, metadata.lastAccessedAtMillis, metadata.extras)
    }

    override fun openReadOnly(file: z_2): u_2 = delegate.openReadOnly(file)

    override fun sink(file: z_2, mustCreate: Boolean): g0_2 {
        var parent: z_2?
        parent = file.parent
        val currentParent = delegate
        if (parent != null) {
            // Collect the missing parent directories, outermost first.
            val newFolders = ArrayDeque<z_2>()
            // This stops at the first ancestor that already exists. addFirst puts the outermost
            // missing directory first.
            while (parent != null && !exists(parent)) {
                newFolders.addFirst(parent)
                parent = parent.parent
            }

            for (path in newFolders) {
                // Directories are created outermost first because each one needs its parent. For
                // a/b/c.txt with only a present, a/b is created and then the file.
                currentParent.createDirectory(path)
            }
        }
        return currentParent.sink(file, mustCreate)
    }

    override fun source(file: z_2): i0_2 = delegate.source(file)

    override fun toString(): String = "${javaClass.simpleName}($delegate)"
}
