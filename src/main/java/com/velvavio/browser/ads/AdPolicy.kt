package com.velvavio.browser.ads

object AdPolicy {
    enum class Verdict { OK, VIOLATION, UNSUPPORTED }

    /**
     * @param ageOk 是否已通过年龄声明; null=未知
     * @param hide  需隐藏的分类
     * @param videoOk 是否可用视频路径
     * @param sandbox  AdSandbox 是否可用
     * @param scvh     SCVH 是否已接线（横幅位 html5 需要）
     */
    fun check(
        slot: String,
        ad: Ad,
        ageOk: Boolean?,
        hide: Set<String>,
        videoOk: Boolean = true,
        sandbox: Boolean = false,
        scvh: Boolean = false
    ): Verdict {
        // 规则一：未读声明/被隐藏分类/横幅与 tiles 位 => 绝不加载 restricted
        if (ad.restricted) {
            // The slot check comes first, so tiles and banner slots reject a restricted ad even
            // after age is confirmed.
            if (slot == "tiles" || AdSlots.isBanner(slot)) return Verdict.VIOLATION
            // A null ageOk (unknown) counts as not confirmed.
            if (ageOk != true) return Verdict.VIOLATION
            if (ad.category in hide) return Verdict.VIOLATION
        }
        // 规则二 资产类型预校验
        return when (ad.type) {
            "image" -> if (ad.asset == null && slot != "tiles") Verdict.UNSUPPORTED else Verdict.OK
            // video: 需 asset + splash/rewarded 位; 不满足则不支持, 不算违规
            "video" -> if (videoOk && ad.asset != null &&
                (slot == "splash" || slot == "rewarded")) Verdict.OK else Verdict.UNSUPPORTED
            // html5: 需 html5Path 且 AdSandbox 可用；splash 位，或横幅位且 SCVH 已接线
            "html5" -> if (ad.html5Path != null && sandbox &&
                (slot == "splash" || (AdSlots.isBanner(slot) && scvh)))
                // A missing html5Path, sandbox or slot gives UNSUPPORTED, never VIOLATION.
                Verdict.OK else Verdict.UNSUPPORTED
            else -> Verdict.UNSUPPORTED
        }
    }

    /**
     * The branches follow the same order as the restricted rules in check, so the first failing
     * rule names the reason.
     */
    fun violationReason(slot: String, ad: Ad, ageOk: Boolean?): String = when {
        ad.restricted && (slot == "tiles" || AdSlots.isBanner(slot)) -> "restricted_in_${slot}"
        ad.restricted && ageOk != true                                -> "restricted_no_age"
        else                                                          -> "restricted_hidden"
    }
}
