/*
 * IOException with constructors for no detail, a message, a cause, or a file pair formatted as
 * "old -> new: message".
 */
package androidx.media3.exoplayer.offline

import java.io.File
import java.io.IOException

class d_2 : IOException {

    constructor()

    constructor(message: String?) : super(message)

    constructor(cause: Throwable?) : super(cause)

    constructor(oldFile: File, newFile: File?, message: String) :
            super("$oldFile${if (newFile != null) " -> $newFile" else ""}: $message")
}
