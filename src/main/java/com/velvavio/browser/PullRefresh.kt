package com.velvavio.browser

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** 新浏览器顶层区域下拉刷新：套一个 SwipeRefreshLayout 的包装器。 */
object PullRefresh {
    /** 刷新圈颜色。 */
    const val COLOR = -15033781
    /** 手动下拉刷新开关的 prefs 键。 */
    const val PREF = "pull_refresh"

    /** 把页面持有者包进下拉刷新层；allowed() 不放行时 callback 把下拉手势让给子视图。 */
    fun wrap(ctx: Context, holder: View, bg: Int, allowed: () -> Boolean, onRefresh: () -> Unit): SwipeRefreshLayout =
        SwipeRefreshLayout(ctx).apply {
            setColorSchemeColors(COLOR)
            // The spinner disc takes the caller's bg, while the arc stays COLOR.
            setProgressBackgroundColorSchemeColor(bg)
            // Stays enabled; gating happens in the scroll-up callback, so allowed() is re-read on
            // every gesture instead of toggling isEnabled.
            isEnabled = true
            // 放行时报告子视图不能上滚，从而触发刷新；不放行时报告能上滚，手势留给子视图。
            setOnChildScrollUpCallback { _, _ -> !allowed() }
            setOnRefreshListener { onRefresh() }
            // The holder fills the layout and is its scroll target.
            addView(holder, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

    /** 下拉刷新放行总闸：开关开 AND 页面可重载 AND 非全屏 AND 地址栏未聚焦 AND 页面在顶
     *  AND 内页手势不活跃。 */
    fun allowed(s: State): Boolean =
        s.prefOn && reloadable(s.url) && !s.fullscreen && !s.urlFocused && !s.innerBusy &&
            s.webScrollY <= 0

    /** 可重载页：http/https 且非新标签页，且主机不是 appassets 内页。 */
    fun reloadable(url: String): Boolean {
        // Schemes are matched case-sensitively; only lower-case http/https prefixes pass.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        if (url.startsWith(BrowserConst.NEWTAB_URL)) return false
        val host = url.substringAfter("://").substringBefore('/').substringBefore('?')
            .substringBefore('#').substringBefore(':')
        return host != BrowserConst.ASSET_HOST
    }

    /** 内页元素审计：文档已下滚则不接；否则 elementFromPoint(cssX,cssY) 从触点向上走祖先，任一祖先
     *  scrollTop>0、命中 canvas/iframe/video/embed/object、touch-action 为 none 或只允许横向平移，
     *  或 className+id 像地图小部件，一律返回 '0'（不接）；否则 '1'。 */
    fun probeJs(xCss: Float, yCss: Float): String =
        "(function(){try{\n" +
        // ① 文档本身已下滚则不接
        "var d=document,se=d.scrollingElement||d.documentElement;" +
        "if((se&&se.scrollTop>0)||window.scrollY>0)return '0';\n" +
        "var e=d.elementFromPoint($xCss,$yCss);\n" +
        "for(var n=e;n&&n.nodeType===1;n=n.parentElement){\n" +
        // ② 祖先已下滚、嵌入类元素或限制纵向平移的元素一律不接
        " if(n.scrollTop>0)return '0';\n" +
        " var t=n.tagName;if(t==='CANVAS'||t==='IFRAME'||t==='VIDEO'||t==='EMBED'||t==='OBJECT')return '0';\n" +
        " var cs=getComputedStyle(n),ta=cs.touchAction||'';" +
        "if(ta==='none'||ta.indexOf('pan-x')===0&&ta.indexOf('pan-y')<0&&ta.indexOf('pan-down')<0)return '0';\n" +
        // ③ className+id 命中地图小部件
        " var c=(n.className&&n.className.baseVal===undefined?n.className:'')+' '+(n.id||'');" +
        "if(/leaflet|mapboxgl|gm-style|ol-viewport|amap|BMap/i.test(c))return '0';\n" +
        "}\nreturn '1';}catch(x){return '0'}})()"

    /** 下拉放行判定的全部入参。prefOn = 开关开；innerBusy = 内页手势活跃。 */
    class State(
        val prefOn: Boolean,
        val isNewtab: Boolean,
        val url: String,
        val webScrollY: Int,
        val innerBusy: Boolean,
        val fullscreen: Boolean,
        val urlFocused: Boolean,
    )
}
