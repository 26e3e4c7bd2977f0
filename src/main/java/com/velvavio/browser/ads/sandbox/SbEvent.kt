package com.velvavio.browser.ads.sandbox

/**
 * Reason/event code strings, shared by sandbox and host.
 */
object SbEvent {
    // Fail reasons.
    const val NOFILL = "nofill"
    const val TIMEOUT = "tag_timeout"
    const val LOAD_FAIL = "load_fail"
    const val ERROR = "tag_error"
    const val HANG = "tag_hang"
    const val CRASH = "tag_crash"
    /**
     * SPOOF is not in FAIL, so it is not counted as a failure.
     */
    const val SPOOF = "tag_spoof"
    const val LIMIT_REQ = "limit_requests"
    const val LIMIT_BYTES = "limit_bytes"

    // Lifecycle.
    const val FILLED = "filled"
    const val CLOSED = "closed"

    // User actions.
    const val CLICK = "click"
    const val SKIP = "skip"

    // Blocked actions.
    const val B_CLICK = "blocked_click"
    /**
     * None of the blocked_* codes are in FAIL. They report a prevented action, not a failure.
     */
    const val B_POPUP = "blocked_popup"
    const val B_REDIRECT = "blocked_redirect"
    const val B_DOWNLOAD = "blocked_download"
    const val DIALOG = "blocked_dialog"
    const val B_DOMAIN = "blocked_domain"
    const val B_SCHEME = "blocked_scheme"

    /** The codes that count as a failure. */
    val FAIL = setOf(NOFILL, TIMEOUT, LOAD_FAIL, ERROR, HANG, CRASH, LIMIT_REQ, LIMIT_BYTES)
}
