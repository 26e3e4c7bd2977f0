/*
 * Ranks URLs whose part before '?' ends in .m3u8, case-insensitively, ahead of all others.
 */
package com.velvavio.browser

// .m3u8 地址（忽略查询串）排在前面
internal class M3u8FirstComparator : Comparator<String> {
    override fun compare(x: String, y: String): Int = compareValues(
        if (x.substringBefore('?').endsWith(".m3u8", true)) 0 else 1,
        if (y.substringBefore('?').endsWith(".m3u8", true)) 0 else 1,
    )
}
