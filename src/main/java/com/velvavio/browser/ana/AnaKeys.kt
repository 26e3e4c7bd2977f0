/*
 * Holds four pairs of equal-length private byte arrays and exposes each pair through a getter that
 * XORs them byte by byte into a new array on every read, so callers get their own copy.
 */
package com.velvavio.browser.ana

/** 以两段掩码存放，取值时按字节异或还原。 */
object AnaKeys {
    private val keyA = ByteArray(32)
    private val keyM = ByteArray(32)
    private val TOKEN_A = ByteArray(48)
    private val TOKEN_M = ByteArray(48)
    private val GA_MID_A = ByteArray(12)
    private val GA_MID_M = ByteArray(12)
    private val GA_SECRET_A = ByteArray(22)
    private val GA_SECRET_M = ByteArray(22)
    /**
     * The result length comes from the first array of each pair, so the second must be at least as
     * long.
     */
    val K get() = ByteArray(keyA.size) { (keyA[it].toInt() xor keyM[it].toInt()).toByte() }
    val TOKEN get() = ByteArray(TOKEN_A.size) { (TOKEN_A[it].toInt() xor TOKEN_M[it].toInt()).toByte() }
    val GA_MID get() = ByteArray(GA_MID_A.size) { (GA_MID_A[it].toInt() xor GA_MID_M[it].toInt()).toByte() }
    val GA_SECRET get() = ByteArray(GA_SECRET_A.size) { (GA_SECRET_A[it].toInt() xor GA_SECRET_M[it].toInt()).toByte() }
}
