package com.velvavio.browser

/** 会话失败。code 为错误码，http 为 HTTP 状态，retryAfter 为建议的重试等待。*/
class SessionException(
    val code: String,
    msg: String,
    val http: Int = 0,
    val retryAfter: Long = 0L,
) : Exception(msg)
