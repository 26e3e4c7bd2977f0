/*
 * Turns a slot's ads and tags into an ordered list of render steps, filtered by caller-supplied
 * predicates. continueAfter returns true for any input.
 */
package com.velvavio.browser.ads

/** 纯决策瀑布。 */
object Waterfall {
    sealed class Step {
        data class Native(val ad: Ad) : Step()
        data class Html5(val ad: Ad) : Step()
        data class Tag(val tag: AdTag) : Step()
    }

    /**
     * 装配顺序：非留痕广告 → 沙盒 tag（splash 仅取一条）→ 留痕广告。
     */
    fun plan(
        slot: String,
        ads: List<Ad>,
        tags: List<AdTag>,
        renderable: (Ad) -> Boolean,
        tagOk: (AdTag) -> Boolean,
        sandbox: Boolean
    ): List<Step> {
        // Only type "html5" becomes Html5; any other type becomes Native.
        fun Ad.toStep(): Step = if (type == "html5") Step.Html5(this) else Step.Native(this)
        // 非留痕广告
        val external = ads.filter { !it.isHouse && renderable(it) }.map { it.toStep() }
        // 沙盒 tag：仅 sandbox 开启时，且须过 tagOk
        val fill = if (sandbox) {
            tags.filter(tagOk).map { Step.Tag(it) }
        } else emptyList()
        // 留痕广告
        val house = ads.filter { it.isHouse && renderable(it) }.map { it.toStep() }
        // Splash keeps at most the first passing tag: two tags passing tagOk give one Tag step,
        // and with sandbox off there are none.
        val tagSteps = if (slot == "splash") fill.take(1) else fill
        return external + tagSteps + house
    }

    /** 始终继续下一步。 */
    fun continueAfter(slot: String, step: Step, type: String): Boolean = true
}
