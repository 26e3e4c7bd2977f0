/*
 * Builds the rounded card rows shared by several lists. Each card is a vertical layout on the
 * palette's surface color, padded through the dp converter passed in. It holds a bold title and an
 * optional one-line subtitle. A helper also shortens a URL to its display host.
 */
package com.velvavio.browser

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** 卡片行（书签 / 历史 / 地址栏候选 / 设置）：圆角浅底，标题 + 副标题。 */
class CardSheet(
    private val ctx: Context,
    private val pal: UiTheme.Pal,
    private val dp: (Float) -> Int
) {
    /**
     * maxLines applies only to the title, and the subtitle is always a single line; onClick stays
     * null for rows whose clicks are handled elsewhere.
     */
    class Row(val title: String, val sub: String = "", val maxLines: Int = 1, val onClick: (() -> Unit)? = null)

    fun card(row: Row, clickable: Boolean = true): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
        background = GradientDrawable().apply { setColor(pal.surface); cornerRadius = dp(12f).toFloat() }
        /**
         * The title doubles as the accessibility label of the whole card.
         */
        contentDescription = row.title
        addView(TextView(ctx).apply {
            text = row.title; textSize = 15f; setTextColor(pal.text); typeface = Typeface.DEFAULT_BOLD
            maxLines = row.maxLines; ellipsize = TextUtils.TruncateAt.END
        })
        /**
         * An empty sub adds no second view, so title-only cards stay one line tall.
         */
        if (row.sub.isNotEmpty()) addView(TextView(ctx).apply {
            text = row.sub; textSize = 12f; setTextColor(pal.sub)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        // 不可点时不挂监听，点击交给外层（如列表行）
        if (clickable && row.onClick != null) setOnClickListener { row.onClick.invoke() }
    }

    companion object {
        /** 显示用域名：去掉 www.；解析不出时为空串。 */
        fun domain(url: String): String =
            try { Uri.parse(url).host?.removePrefix("www.") ?: "" } catch (_: Exception) { "" }
    }
}
