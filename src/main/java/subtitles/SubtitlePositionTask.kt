package subtitles

/** The home screen's deferred focus move (app.focus.SubtitlePositionTask) under the name its callbacks import. */
typealias SubtitlePositionTask = app.focus.SubtitlePositionTask
