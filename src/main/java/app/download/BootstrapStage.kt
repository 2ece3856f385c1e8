package app.download

/**
 * Bootstrap steps in launch order; code is the stage part of a diagnostic tag ("CF-MD-DNS").
 */
enum class BootstrapStage(val code: String) {
    MODELS("MD"),
    CATEGORIES("CT"),
    VIDEOS("VD")
}
