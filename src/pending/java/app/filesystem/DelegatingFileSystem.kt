package app.filesystem

import db.q_2
import uc.g0_2
import uc.i0_2
import uc.n_2
import uc.o_2
import uc.u_2
import uc.z_2

class DelegatingFileSystem(
    val delegate: o_2
) : o_2() {
    override fun a(file: z_2): g0_2 = delegate.a(file)

    override fun b(source: z_2, target: z_2) {
        delegate.b(source, target)
    }

    override fun c(path: z_2) {
        delegate.c(path)
    }

    override fun d(path: z_2) {
        delegate.d(path)
    }

    /**
     * This builds a new list, so q_2.u0 works on a copy and never on the list the delegate
     * returned.
     */
    override fun g(dir: z_2): List<z_2> {
        val list = ArrayList<z_2>()
        for (path in delegate.g(dir)) {
            list.add(path)
        }
        q_2.u0(list)
        return list
    }

    override fun i(path: z_2): n_2? {
        // When d is null, the delegate's metadata is returned as is.
        val metadata = delegate.i(path) ?: return null
        val symlinkTarget = metadata.d ?: return metadata
        return n_2(metadata.b, metadata.c, symlinkTarget, metadata.e, metadata.f, metadata.g, metadata.h, metadata.i)
    }

    override fun j(file: z_2): u_2 = delegate.j(file)

    override fun k(file: z_2): g0_2 {
        var parent: z_2?
        parent = file.b()
        val currentParent = delegate
        if (parent != null) {
            // Collect the missing parent directories, outermost first.
            val newFolders = db.i_2<z_2>()
            // This stops at the first ancestor that already exists. addFirst puts the outermost
            // missing directory first.
            while (parent != null && !f(parent)) {
                newFolders.addFirst(parent)
                parent = parent.b()
            }

            for (path in newFolders) {
                // Directories are created outermost first because each one needs its parent. For
                // a/b/c.txt with only a present, a/b is created and then the file.
                currentParent.c(path)
            }
        }
        return currentParent.k(file)
    }

    override fun l(file: z_2): i0_2 = delegate.l(file)

    override fun toString(): String = "${javaClass.simpleName}($delegate)"
}
