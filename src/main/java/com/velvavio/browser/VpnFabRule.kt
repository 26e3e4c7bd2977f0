package com.velvavio.browser

/**
 * Pure visibility rule for the floating shield FAB: it is hidden whenever any of these layers or
 * states is showing.
 */
object VpnFabRule {
    fun hidden(
        settingsOpen: Boolean = false,
        locked: Boolean = false,
        overlay: Boolean = false,
        findBar: Boolean = false,
        suggest: Boolean = false,
        fullscreen: Boolean = false,
        sheetOpen: Boolean = false,
        libraryOpen: Boolean = false,
        dialogUp: Boolean = false,
    ): Boolean = settingsOpen || locked || overlay || findBar || suggest || fullscreen || sheetOpen || libraryOpen ||
        dialogUp
}
