/*
 * Holds the app's version name as a compile-time constant.
 */
package com.velvavio.browser

object BuildConfig {
    const val VERSION_NAME = "1.4.11"
}
