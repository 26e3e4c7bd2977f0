package com.velvavio.browser

import org.json.JSONException
import org.json.JSONObject

/** Services the browser needs from its host app. */
interface BrowserHost {
    /** Runs a VPN method by name and returns its JSON result. */
    @Throws(JSONException::class)
    fun vpn(method: String): JSONObject = JSONObject()

    /** The raw endpoints payload. */
    fun endpointsRaw(): String

    /** Runs an update method with [args]. */
    fun update(method: String, args: JSONObject = JSONObject()): JSONObject = JSONObject()

    /** The invite code, or null when there is none. */
    fun inviteCode(): String? = null

    /** Account assertion for device [did]. */
    fun accountAssert(did: String, force: Boolean): JSONObject

    /** Account hint. */
    fun accountHint(): JSONObject

    /** The app version. */
    fun appVersion(): String

    /** Paid-outbound info. */
    fun paidOutbound(): JSONObject

    /** Signature headers for a request with the given method, path, auth and body. */
    @Throws(JSONException::class)
    fun deviceSign(method: String, path: String, auth: String, body: String): Map<String, String>

    /** Device fingerprint as JSON. */
    @Throws(JSONException::class)
    fun fingerprint(): JSONObject

    /** Prepares the core and returns its result. */
    fun prepareCore(): String

    /** Opens the upgrade flow. */
    fun openUpgrade(from: String, did: String)
}
