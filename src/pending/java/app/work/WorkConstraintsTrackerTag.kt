package app.work

import app.ui.coroutines.TagUtils

/**
 * Prefixed log tag for this file, computed once when the file's class loads.
 */
private val TAG: String = TagUtils.tagWithPrefix("WorkConstraintsTracker")
