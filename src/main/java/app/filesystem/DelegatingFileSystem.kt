/*
 * Forwards every okio FileSystem operation to the wrapped delegate, with three changes: directory
 * listings come back sorted, sink() first creates any missing parent directories, and metadata for
 * a symlink is rebuilt from the delegate's own values. The delegate is the only state, so every
 * file read or written through this class lives in the delegate.
 */
package app.filesystem

import okio.FileHandle
import okio.FileMetadata
import okio.FileSystem
import okio.Path
import okio.Sink
import okio.Source

class DelegatingFileSystem(
    val delegate: FileSystem
) : FileSystem() {
    override fun appendingSink(file: Path, mustExist: Boolean): Sink = delegate.appendingSink(file, mustExist)

    override fun atomicMove(source: Path, target: Path) {
        delegate.atomicMove(source, target)
    }

    override fun createDirectory(path: Path, mustCreate: Boolean) {
        delegate.createDirectory(path, mustCreate)
    }

    override fun delete(path: Path, mustExist: Boolean) {
        delegate.delete(path, mustExist)
    }

    override fun canonicalize(path: Path): Path = delegate.canonicalize(path)

    override fun createSymlink(source: Path, target: Path) = delegate.createSymlink(source, target)

    /**
     * As in list(), the result is sorted by Path ordering. A null from the delegate stays null
     * rather than becoming an empty list.
     */
    override fun listOrNull(dir: Path): List<Path>? = delegate.listOrNull(dir)?.sorted()

    override fun openReadWrite(file: Path, mustCreate: Boolean, mustExist: Boolean): FileHandle =
        delegate.openReadWrite(file, mustCreate, mustExist)

    /**
     * This builds a new list, so sort() works on a copy and never on the list the delegate
     * returned.
     */
    override fun list(dir: Path): List<Path> {
        val list = ArrayList<Path>()
        for (path in delegate.list(dir)) {
            list.add(path)
        }
        list.sort()
        return list
    }

    override fun metadataOrNull(path: Path): FileMetadata? {
        // When symlinkTarget is null, the delegate's metadata is returned as is.
        val metadata = delegate.metadataOrNull(path) ?: return null
        val symlinkTarget = metadata.symlinkTarget ?: return metadata
        return FileMetadata(metadata.isRegularFile, metadata.isDirectory, symlinkTarget, metadata.size, metadata.createdAtMillis,
            metadata.lastModifiedAtMillis, metadata.lastAccessedAtMillis, metadata.extras)
    }

    override fun openReadOnly(file: Path): FileHandle = delegate.openReadOnly(file)

    override fun sink(file: Path, mustCreate: Boolean): Sink {
        var parent: Path?
        parent = file.parent
        val currentParent = delegate
        if (parent != null) {
            // Collect the missing parent directories, outermost first.
            val newFolders = ArrayDeque<Path>()
            // exists() goes through this class's metadataOrNull, and the walk stops at the first
            // ancestor that exists. For /a/b/c.txt where only /a exists, newFolders ends as
            // [/a/b].
            while (parent != null && !exists(parent)) {
                newFolders.addFirst(parent)
                parent = parent.parent
            }

            for (path in newFolders) {
                // Directories are created outermost first, because each createDirectory needs its
                // parent to exist already.
                currentParent.createDirectory(path)
            }
        }
        return currentParent.sink(file, mustCreate)
    }

    override fun source(file: Path): Source = delegate.source(file)

    override fun toString(): String = "${javaClass.simpleName}($delegate)"
}
