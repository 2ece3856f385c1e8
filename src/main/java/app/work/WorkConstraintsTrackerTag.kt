package app.work

import androidx.work.Logger as TagUtils

/**
 * Prefixed log tag for this file, computed once when the file's class loads.
 */
private val TAG: String = TagUtils.tagWithPrefix("WorkConstraintsTracker")
