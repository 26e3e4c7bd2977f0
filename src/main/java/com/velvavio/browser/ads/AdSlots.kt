package com.velvavio.browser.ads

/**
 * 广告位(slot)相关的查询与展示名.
 */
object AdSlots {
    /** 横幅类位: 在此位 restricted 一律拒绝 */
    val BANNERS = setOf("banner", "newtab_banner", "home_banner")
    /**
     * Exact, case-sensitive match; tiles is checked separately.
     */
    fun isBanner(slot: String) = slot in BANNERS

    /** 广告披露标签：自家 vs 直售 */
    fun label(ad: Ad) = if (ad.isHouse) "自家" else "直售"
    fun label(t: AdTag) = netName(t.network)
    /** 展示名：含 adsterra → Adsterra；含 exoclick → ExoClick；空 → 联播网；其余原样 */
    fun netName(n: String): String = when {
        // Matching ignores case, and adsterra is tested before exoclick, so a name containing both
        // shows Adsterra.
        n.contains("adsterra", true) -> "Adsterra"
        n.contains("exoclick", true) -> "ExoClick"
        n.isEmpty() -> "联播网"
        else -> n
    }
}
