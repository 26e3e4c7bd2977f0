package com.velvavio.browser

/** 一个免费节点。 */
data class FreeNode(
    val id: Int, val tag: String, val host: String, val port: Int,
    val sni: String, val pbk: String, val sid: String, val flow: String,
    val fp: String, val region: String
)
