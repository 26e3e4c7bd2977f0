/*
 * Reads a JSON array as its non-empty string entries, giving an empty list for a null array.
 */
@file:JvmName("EndpointsKt")

package com.velvavio.browser

import org.json.JSONArray

/** 数组中的非空字符串；数组为 null 时返回空列表。 */
fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optString(it)?.takeIf { s -> s.isNotEmpty() } }
}
