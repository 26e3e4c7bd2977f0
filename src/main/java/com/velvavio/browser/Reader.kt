/*
 * Builds a JavaScript expression that runs Readability inside the current page, decodes the value
 * the page hands back, and renders the extracted article as a standalone styled HTML page. The
 * calls go in order: extractJs, then evaluateJavascript on the page, then parse on the callback
 * value, then html with the resulting object. The library text is read from assets once and cached
 * in a field shared by all calls.
 */
package com.velvavio.browser

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject
import org.json.JSONTokener

/** 阅读模式：把 assets/browser/readability.js（Readability）注入当前页提取正文，再渲染成排版版 HTML。
 *  提不到正文时返回 null，由调用方处理。 */
object Reader {

    /**
     * This field is volatile so a value cached on one thread is visible to the others. Two racing
     * first calls may both read the asset, and the later write wins.
     */
    @Volatile private var src: String? = null

    /** 产出在 WebView 上 evaluateJavascript 执行的表达式：返回 `JSON.stringify({t,c,b,s,n,d})`，
     *  或 `null`（Readability 异常 / 提不到正文）。资产读不到时本函数直接返回 null。 */
    fun extractJs(ctx: Context): String? {
        // Only a successful read is cached. On failure src stays null, so this call returns null
        // and the next call tries again.
        val lib = src ?: try {
            ctx.assets.open("browser/readability.js").bufferedReader().readText().also { src = it }
        } catch (e: Exception) {
            return null
        }
        // 包进 IIFE 免污染页面命名空间。克隆文档（不扰源页）+ 固定 charThreshold，
        // document.dir 带给渲染用作文字方向。正文过短（<200）视作未命中。
        return "(function(){try{$lib\n;if(!document.body)return null;" +
            "var a=new Readability(document.cloneNode(true),{charThreshold:300}).parse();" +
            "if(!a||!a.content||(a.length||0)<200)return null;" +
            "return JSON.stringify({t:a.title||document.title||'',c:a.content,b:a.byline||'',s:a.siteName||'',n:a.length||0,d:document.documentElement.dir||''})" +
            "}catch(e){return null}})()"
    }

    /** evaluateJavascript 回传值（JSON 字符串字面量）→ 解析后的载荷；null/损坏 → null。 */
    fun parse(result: String?): JSONObject? {
        // evaluateJavascript reports a script result of null as the text "null", so both cases
        // mean no article.
        if (result == null || result == "null") return null
        return try {
            // The callback value is a JSON string literal wrapping the payload, so it is decoded
            // twice. nextValue unquotes it, and any non-string value gives null.
            val s = JSONTokener(result).nextValue() as? String ?: return null
            // Malformed inner text throws here, and the catch turns that into null.
            JSONObject(s)
        } catch (e: Exception) { null }
    }

    /**
     * & is replaced first, so the entities produced for the other characters are not escaped
     * again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** 渲染排版版 HTML（主题 + 字号内联）。正文 content 直出。 */
    fun html(a: JSONObject, dark: Boolean, sizePx: Int): String {
        val bg = if (dark) "#202124" else "#fbfaf7"
        val fg = if (dark) "#e8eaed" else "#1d2328"
        val mut = if (dark) "#9aa0a6" else "#6b7680"
        val link = if (dark) "#8ab4f8" else "#1a6dcc"
        // Site name and byline, blanks dropped, are joined with " · ". For example, s="News" with
        // an empty b gives "News", and two blanks give "", which omits the meta div.
        val meta = listOf(a.optString("s"), a.optString("b")).filter { it.isNotBlank() }.joinToString(" · ")
        // Only an exact "rtl" sets the direction; "ltr" or an empty value keep the default.
        val dir = if (a.optString("d") == "rtl") " dir=\"rtl\"" else ""
        // The CSP blocks scripts and limits images, media and styles, since c is inserted
        // unescaped. sizePx scales every em size: 18 gives an h1 of about 26px.
        return "<!doctype html><html$dir><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src https: http: data:; style-src 'unsafe-inline'; media-src https:\"><style>" +
            "body{margin:0;padding:18px 18px 60px;background:$bg;color:$fg;font:${sizePx}px/1.75 system-ui,'Noto Serif CJK SC','Noto Sans CJK SC',serif;word-wrap:break-word}" +
            "h1{font-size:1.45em;line-height:1.35;margin:4px 0 6px}.m{color:$mut;font-size:.8em;margin-bottom:18px}" +
            "a{color:$link}img,video,figure{max-width:100%;height:auto}figure{margin:12px 0}figcaption{color:$mut;font-size:.8em}" +
            "pre,code{white-space:pre-wrap;font-size:.85em}blockquote{margin:0;padding-left:12px;border-left:3px solid $mut;color:$mut}" +
            "table{border-collapse:collapse;max-width:100%;display:block;overflow-x:auto}td,th{border:1px solid $mut;padding:4px}" +
            "</style></head><body><h1>${esc(a.optString("t"))}</h1>" +
            (if (meta.isNotEmpty()) "<div class=\"m\">${esc(meta)}</div>" else "") +
            a.optString("c") +
            "</body></html>"
    }
}
