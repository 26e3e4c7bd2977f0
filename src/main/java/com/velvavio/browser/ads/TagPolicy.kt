/*
 * Decides per slot whether an AdTag may serve, and which reason code to log when it is refused.
 * The rules in check apply in order, and reason mirrors the violation rules in that same order.
 */
package com.velvavio.browser.ads

/** 按广告位判定 tag 能否投放。 */
object TagPolicy {
  /** tiles、rewarded 一律不投 tag；受限 tag 只在 splash、年龄已确认且类别未隐藏时可投；
      其余位置只支持 splash 与横幅位。 */
  fun check(slot: String, t: AdTag, ageOk: Boolean?, hide: Set<String>): AdPolicy.Verdict = when {
    slot == "tiles" || slot == "rewarded" -> AdPolicy.Verdict.VIOLATION
    t.restricted && (slot != "splash" || ageOk != true || t.category in hide) ->
      AdPolicy.Verdict.VIOLATION
    slot == "splash" || AdSlots.isBanner(slot) -> AdPolicy.Verdict.OK
    else -> AdPolicy.Verdict.UNSUPPORTED
  }

  /** check 拒绝时的原因码。 */
  fun reason(slot: String, t: AdTag, ageOk: Boolean?): String = when {
    slot == "tiles" || slot == "rewarded" -> "tag_in_$slot"
    t.restricted && slot != "splash" -> "restricted_in_$slot"
    // A restricted tag outside splash reports its slot before a missing age check; with ageOk null
    // in a banner slot the result is "restricted_in_" plus the slot name.
    t.restricted && ageOk != true -> "restricted_no_age"
    else -> "restricted_hidden"
  }
}
