/*
 * WorkManager log tag for constraint tracking, built with Logger's prefix.
 */
package app.work

import androidx.work.Logger

private val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")
