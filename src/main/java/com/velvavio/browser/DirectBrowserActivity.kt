package com.velvavio.browser

/**
 * Cửa sổ trình duyệt chế độ Direct (prefs riêng với hậu tố "_direct").
 */
class DirectBrowserActivity : BrowserActivity() {
    /**
     * Direct windows keep prefs under keys with this suffix.
     */
    override val directPrefsSuffix: String
        get() = "_direct"

    override val isDirectWindow: Boolean
        get() = true
}
