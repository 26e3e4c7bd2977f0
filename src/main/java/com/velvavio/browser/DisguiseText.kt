package com.velvavio.browser

/**
 * 「加速/VPN 伪装词」纯函数。伪装 ON 用中性词、OFF 用坦白词。
 * 只管文案。
 */
object DisguiseText {

    /** 套餐胶囊主文案。params: 是试用吗? / 伪装吗? */
    fun pill(trial: Boolean, disguised: Boolean): String =
        if (disguised) (if (trial) "试用 · 不限速" else "会员 · 不限速")
        else (if (trial) "VPN 试用 · 不限速" else "VPN 会员 · 不限速")

    /** 紧凑胶囊文案（试用 / 会员）。 */
    fun pillShort(trial: Boolean): String = if (trial) "试用" else "会员"

    /** 胶囊弹窗里的全称。 */
    fun pillPop(trial: Boolean, disguised: Boolean): String =
        (if (disguised) "" else "VPN ") + (if (trial) "试用 · 不限速 · 升级会员无广告" else "会员 · 不限速 · 无广告")

    /** 剩余量 chip 的紧凑短文（畅用中 / 已用完 / 剩XX）。 */
    fun quotaShort(hourPass: Boolean, exhausted: Boolean, mb: String): String =
        if (hourPass) "畅用中" else if (exhausted) "已用完" else "剩 $mb"

    /** 悬浮球主标签。 */
    fun fab(disguised: Boolean): String = if (disguised) "加速" else "VPN"
    /**
     * As with fab, the disguised text never says VPN, while the plain text names the app.
     */
    fun fabDesc(disguised: Boolean): String = if (disguised) "切换到加速" else "切换到野草VPN"
}
