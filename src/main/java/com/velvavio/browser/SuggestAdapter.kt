/*
 * Renders each address-bar suggestion as a non-clickable card inside a padded frame. The card
 * shows the title, or the URL's display form when the title is empty, together with the domain.
 */
package com.velvavio.browser

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout

// 地址栏候选列表：每项一张卡片（标题为空时显示网址 + 域名）
internal class SuggestAdapter(
    private val activity: BrowserActivity,
    private val items: List<BrowserDb.Item>,
    private val sheet: CardSheet,
) : ArrayAdapter<BrowserDb.Item>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
    override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
        // The recycled view cv is ignored, so a new frame and card are built on every call.
        val wrap = FrameLayout(context)
        wrap.setPadding(activity.dp(16f), activity.dp(4f), activity.dp(16f), activity.dp(4f))
        wrap.addView(sheet.card(
            CardSheet.Row(items[pos].title.ifEmpty { UrlPolicy.display(items[pos].url) }, CardSheet.domain(items[pos].url), maxLines = 2),
            clickable = false,
        ))
        return wrap
    }
}
