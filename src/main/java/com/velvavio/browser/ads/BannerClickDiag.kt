/*
 * Declares an empty singleton with no members or state.
 */
package com.velvavio.browser.ads

object BannerClickDiag
