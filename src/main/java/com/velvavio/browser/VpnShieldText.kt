package com.velvavio.browser

/**
 * Pure text logic for the browser shield — no Android dependencies, so it's JVM unit-testable.
 */
object VpnShieldText {
    enum class St { OFF, CONNECTING, ON }

    /**
     * Current-line text built from the resolved node [name], the auto-pick marker, the [lineMode]
     * text and the measured delay [ms]. In "off" mode it reports a direct connection instead of a node.
     */
    fun currentLine(name: String?, autoPick: Boolean, lineMode: String, ms: Long): String {
        val navTxt = when (lineMode) {
            "all" -> ""
            "off" -> ""
            else -> ""
        }
        if (lineMode == "off")
            return "当前：直连（未加速）· $navTxt"
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) return "" + navTxt
        // Prefix the flag unless the name already starts with it.
        val flag = flag(n)
        val emoji = if (flag.isNotEmpty() && !n.startsWith(flag)) "$flag $n" else n
        return "" + emoji + (if (autoPick) "（自动最快）" else "") + "" + navTxt +
            if (ms > 0) "" + ms + "" else ""
    }

    /**
     * True when both keys are non-empty and differ. Pure for tests.
     */
    fun nodeChanged(coreKey: String?, wantKey: String?): Boolean =
        !coreKey.isNullOrEmpty() && !wantKey.isNullOrEmpty() && coreKey != wantKey

    private val FLAGS = linkedMapOf(
        "" to "", "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    // Lookup for a code captured from a node name.
    private val CODES = mapOf(
        "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "",
    )

    /**
     * Flag emoji for a node name: a regional-indicator pair already in the name, else the first
     * keyword match in [FLAGS], else a code from the name looked up in [CODES]; "" when nothing
     * matches. Pure for tests.
     */
    fun flag(name: String): String {
        // A flag emoji already in the node name wins.
        val cps = name.codePoints().toArray()
        for (i in 0 until cps.size - 1) {
            val a = cps[i]; val b = cps[i + 1]
            if (a in 0x1F1E6..0x1F1FF && b in 0x1F1E6..0x1F1FF)
                return String(cps, i, 2)
        }
        for ((kw, fl) in FLAGS) if (name.contains(kw)) return fl  // matched case-sensitively
        // Otherwise a code captured from the name.
        val code = Regex("").find(name)?.groupValues?.get(1)?.lowercase() ?: return ""
        return CODES[code] ?: ""
    }

    /**
     * Shield label for [st]; when on, the node's flag (if any) comes first.
     */
    fun label(st: St, name: String): String {
        return when (st) {
            St.OFF -> ""
            St.CONNECTING -> ""
            St.ON -> {
                val f = flag(name)
                if (f.isEmpty()) "" else f + ""
            }
        }
    }

    /**
     * Shield state for the browser: connecting until [ready] and not [switching]; then OFF when
     * [lineMode] is "off", else ON.
     */
    fun browserState(ready: Boolean, switching: Boolean, lineMode: String): St =
        when {
            switching -> St.CONNECTING
            !ready -> St.CONNECTING
            lineMode == "off" -> St.OFF
            else -> St.ON
        }

    /**
     * Line mode a tap on the browser shield switches to: from "off" back to the remembered [lastOn]
     * ("auto" or "all", anything else gives "auto"); from any other mode to "off". Pure for tests.
     */
    fun toggleTarget(lineMode: String, lastOn: String?): String =
        if (lineMode == "off") {
            when (lastOn) {
                "auto", "all" -> lastOn
                else -> "auto"
            }
        } else "off"

    /** Description text for the shield in state [st]. */
    fun desc(st: St, disguised: Boolean): String = when (st) {
        St.ON -> "浏览器加速已开启，点按关闭（直连），长按查看线路"
        St.CONNECTING -> "浏览器加速连接中"
        St.OFF -> "浏览器加速已关闭（直连），点按开启，长按查看线路"
    }

    /** Button text for the direct-connection tip. */
    fun tipButton(disguised: Boolean): String = ""

    /** Direct-connection tip text. */
    fun tipText(disguised: Boolean): String =
        "浏览器加速已关闭（直连），被封锁的网站可能打不开"

}
