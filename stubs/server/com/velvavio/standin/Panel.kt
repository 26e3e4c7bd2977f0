/*
 * Holds guest accounts in two in-memory maps, one by install id and one by token. The token
 * returned by guest/create is the Authorization value the other routes look up. checkAssert
 * accepts only kid a1 envelopes that verify against the key StandIn generates when it loads, so
 * assertions from an earlier JVM fail.
 */
package com.velvavio.standin

// 替身：面板/登录后端（BrowserHostService.BUILTIN_API 的各主机，GuestBoot 也用）。
//   POST /api/v1/yecao/guest/create   每个 install_id 建一个访客账号并记住，再来返回同一个
//   POST /api/v1/yecao/browser/assert 会员断言：一律未付费（paid=false），自签 kid a1
//   POST /api/v1/yecao/browser/funnel 升级漏斗：按账号记下
//   GET  /api/v1/user/invite/fetch    每个账号一个邀请码
// 没有付费与订阅：这里没有任何办法变成会员。

import org.json.JSONArray
import org.json.JSONObject

class Account(val uid: Long, val token: String, val username: String, val installId: String) {
    val invite: String = StandIn.hex(4).uppercase()
    val funnel = ArrayList<String>()
    var checkinDay = 0L
    var streak = 0
    var bmVer = 0L
    var bookmarks = JSONArray()
}

object Panel {
    private val byInstall = HashMap<String, Account>()
    private val byToken = HashMap<String, Account>()

    private fun panelErr(status: Int, code: String, msg: String) =
        Res(status, JSONObject().put("message", msg).put("data", JSONObject().put("code", code)).toString().toByteArray())

    private fun data(d: JSONObject) = StandIn.ok(JSONObject().put("data", d))

    @Synchronized
    fun handle(r: Req): Res? = when ("${r.method} ${r.path}") {
        "POST /api/v1/yecao/guest/create" -> guest(r)
        "POST /api/v1/yecao/browser/assert" -> withAccount(r) { a ->
            val did = r.json?.optString("did").orEmpty()
            if (!did.matches(Regex("^[0-9a-f]{16,64}$"))) panelErr(422, "bad_did", "did 格式不对")
            else data(StandIn.signed("a1", assertPayload(a, did)))
        }
        "POST /api/v1/yecao/browser/funnel" -> withAccount(r) { a ->
            a.funnel.add(r.json?.optString("from").orEmpty()); data(JSONObject().put("count", a.funnel.size))
        }
        "GET /api/v1/user/invite/fetch" -> withAccount(r) { a ->
            data(JSONObject().put("codes", JSONArray().put(JSONObject().put("code", a.invite))))
        }
        else -> null
    }

    private fun guest(r: Req): Res {
        StandIn.signCheck(r, "k1")?.let { return panelErr(401, "bad_sign", "签名不对") }
        val j = r.json ?: return panelErr(400, "bad_body", "请求体不是 JSON")
        val iid = j.optString("install_id")
        if (!iid.matches(Regex("^[0-9a-f]{32}$")) || j.optJSONObject("fp") == null)
            return panelErr(422, "bad_request", "缺 install_id 或 fp")
        val old = byInstall[iid]
        val a = old ?: Account(byInstall.size + 1000L, StandIn.hex(24), "guest_" + iid.take(8) + "@guest.local", iid)
            .also { byInstall[iid] = it; byToken[it.token] = it }
        return data(JSONObject().put("auth_data", a.token).put("username", a.username)
            .put("code", if (old == null) "created" else "exists"))
    }

    private fun withAccount(r: Req, f: (Account) -> Res): Res =
        byToken[r.header("Authorization") ?: ""]?.let(f) ?: panelErr(403, "need_login", "未登录")

    /** 断言内容：账号、设备、未付费；1 小时有效。 */
    private fun assertPayload(a: Account, did: String) = JSONObject().put("v", 1).put("uid", a.uid).put("did", did)
        .put("paid", false).put("tier", "free").put("vdl_unl", false)
        .put("iat", StandIn.now()).put("exp", StandIn.now() + 3600)

    /** 浏览器 API 用：验自己签的断言，返回 (账号, 失败码)。 */
    @Synchronized
    fun checkAssert(env: JSONObject?, did: String): Pair<Account?, String?> {
        if (env == null) return null to null
        val p = (if (env.optString("kid") == "a1") StandIn.opened(env) else null) ?: return null to "assert_invalid"
        if (p.optLong("exp") <= StandIn.now()) return null to "assert_expired"
        if (p.optString("did") != did) return null to "assert_did"
        val a = byToken.values.firstOrNull { it.uid == p.optLong("uid") } ?: return null to "assert_invalid"
        return a to null
    }
}
