/*
 * Builds and runs a bottom sheet made of a dimming scrim and a rounded panel whose scrollable body
 * is swapped between a main menu, a forced-update page and a share-options page. Callers build a
 * body with buildMain, buildForce or buildShare, then pass it to show together with a tag. dismiss
 * clears the body and the tag. User choices come back to the caller as plain action strings
 * through the supplied callback. buildMain can also return a Hero for a page with video, and the
 * update builders publish updRow, forceRow and forceApply so that later download progress can
 * update the views already on screen. modalLock is shared state: it stops scrim taps from closing
 * the sheet until dismiss resets it.
 */
package com.velvavio.browser

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * 底部菜单面板：遮罩 + 圆角面板，body 可切换（菜单 / 分享选项 / 强制更新）。
 * 菜单视图可带「视频 Hero」（缩略图 + 画质 + 下载按钮），由 [Model.video] 决定。
 */
class MenuSheet(
    private val act: Context,
    private val pal: UiTheme.Pal,
    private val dp: (Float) -> Int
) {
    /**
     * Gives a view match-parent width and height by setting plain ViewGroup layout params on it.
     */
    companion object {
        fun matchParent(v: View) { v.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
    }

    /**
     * Snapshot of page and browser state that buildMain turns into rows. video chooses the Hero
     * header over the site header. onPage, canFwd and readerOk enable or dim their buttons. A null
     * saver moves the desktop chip into the first chip row and hides the saver chip. upd, when
     * present, adds an inline update row styled by updDisguised, updIcon and updDot.
     */
    data class Model(
        val video: Boolean,
        val onPage: Boolean,
        val title: String,
        val host: String,
        val canFwd: Boolean,
        val starred: Boolean,
        val desktop: Boolean,
        val readerOk: Boolean,
        val checkin: Boolean,
        val saver: Boolean?, // null=省流量开关已隐藏
        val dot: Boolean,
        val incognito: Boolean,
        val upd: UpdatePrompt.Bar? = null, // 有可用更新时在菜单内显示更新行
        val vpnLabel: String? = null, // VPN 入口文案（null=隐藏）
        val updDisguised: Boolean = false, // true 时更新行使用中性样式
        val updIcon: Drawable? = null, // 更新行图标（null 时用中性下载图标）
        val updDot: Boolean = false // 更新行图标上的红点
    )

    /** 视频 Hero 控件引用，供异步画质解析/缩略图回调更新 */
    inner class Hero(val view: LinearLayout) {
        /**
         * Center-cropped preview that stays empty until setThumb receives a non-null bitmap.
         */
        val thumb = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        /**
         * Duration badge placed in the bottom-end corner of the thumbnail. It is hidden until
         * setDuration gets a non-empty string.
         */
        val dur = TextView(act).apply { // 缩略图时长角标
            textSize = 10f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(4f), dp(1f), dp(4f), dp(1f)); background = round(Color.argb(170, 0, 0, 0), 3f)
            visibility = View.GONE
        }
        /**
         * Label above the title. setDl switches its text between the video and live wording.
         */
        val kicker = tv("检测到视频", 11f, pal.green, true)
        val title = TextView(act).apply {
            textSize = 14f; setTextColor(pal.text); typeface = Typeface.DEFAULT_BOLD
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        val chips = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val size = tv("", 11f, pal.sub, false)
        val status = tv("正在读取画质…", 12f, pal.sub, false)
        /**
         * Both buttons are assigned inside hero() before it returns. setChips and setDl touch dl,
         * so calling them on a Hero that was not built by hero() would throw.
         */
        lateinit var dl: LinearLayout
        lateinit var share: LinearLayout

        /**
         * Receives the index of the tapped quality chip. Highlighting does not follow the tap; the
         * caller has to call setChips again with the new sel.
         */
        var onChip: ((Int) -> Unit)? = null

        /** 画质芯片 */
        fun setChips(labels: List<String>, sel: Int, sizeText: String) {
            // status may be a child of chips after loading(), so clearing the children first keeps
            // it from ending up in the rebuilt row twice.
            chips.removeAllViews()
            status.visibility = View.GONE
            labels.forEachIndexed { i, label ->
                val on = i == sel
                chips.addView(TextView(act).apply {
                    text = label; textSize = 12f; typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER; setPadding(dp(10f), 0, dp(10f), 0)
                    // Selected chips get a tinted fill and stroke. Unselected chips get a faint
                    // overlay that is white-based in dark mode and black-based in light mode.
                    setTextColor(if (on) (if (pal.dark) Color.parseColor("#9FE3B8") else green2) else pal.sub)
                    background = GradientDrawable().apply {
                        cornerRadius = dp(13f).toFloat()
                        setColor(if (on) Color.argb(51, 61, 190, 110)
                            else Color.argb(if (pal.dark) 18 else 14, if (pal.dark) 255 else 0, if (pal.dark) 255 else 0, if (pal.dark) 255 else 0))
                        if (on) setStroke(dp(1f), Color.argb(153, 61, 190, 110))
                    }
                    // Each listener captures its own index i. For labels ["1080p","720p"] with sel
                    // 0, tapping the second chip calls onChip(1).
                    setOnClickListener { onChip?.invoke(i) }
                    contentDescription = "画质 $label"
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(26f)).apply { rightMargin = dp(6f) })
            }
            // A zero-width view with weight 1 takes up the leftover width, which pushes the size
            // label to the right edge.
            chips.addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))
            size.text = sizeText
            chips.addView(size)
            // Turns the download button fully opaque and enabled once qualities are known.
            dl.alpha = 1f; dl.isEnabled = true
        }

        /**
         * Swaps the chip strip for a single status line. hero() calls this right away, so a new
         * Hero starts out showing the loading text.
         */
        fun loading(msg: String = "正在读取画质…") {
            chips.removeAllViews(); status.text = msg; status.visibility = View.VISIBLE
            chips.addView(status)
        }

        /** 画质读取失败 */
        fun fail(msg: String) {
            // Reuses the loading layout, then lets the message wrap onto a second line. tv()
            // creates status as single-line.
            loading(msg)
            status.setTextColor(pal.sub)
            status.maxLines = 2; status.setSingleLine(false)
        }

        /**
         * A null bitmap is ignored, so the earlier image or the placeholder background stays in
         * place.
         */
        fun setThumb(b: Bitmap?) { if (b != null) thumb.setImageBitmap(b) }

        /**
         * Assumes the pill layout built by pillBtn: icon at child 0, label at child 1. With red
         * true, both the button and the kicker switch to the live styling.
         */
        fun setDl(label: String, red: Boolean) {
            (dl.getChildAt(1) as? TextView)?.text = label
            dl.contentDescription = label
            // The radius of 21dp is half of the 42dp button height set in hero(), which keeps the
            // pill shape.
            dl.background = round(if (red) Color.parseColor("#E53935") else green2, 21f)
            kicker.text = if (red) "检测到直播" else "检测到视频"
        }

        /**
         * An empty string hides the badge instead of showing an empty dark box.
         */
        fun setDuration(s: String) { dur.text = s; dur.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE }
    }

    /**
     * While true, scrim taps do nothing. dismiss sets it back to false, so a caller that wants a
     * locked sheet has to set it again after each show.
     */
    var modalLock = false
    /** 面板关闭时的回调 */
    var onDismiss: (() -> Unit)? = null

    // 面板比页面浅一档（浅色白 / 深色 #2D2E31），单元格为浅灰底
    val menuBg = if (pal.dark) Color.parseColor("#2D2E31") else Color.WHITE
    /**
     * cell fills grid tiles, chips and the disguised update row. line is the colour of the
     * separators from sep().
     */
    val cell = Color.parseColor(if (pal.dark) "#35363A" else "#F1F3F4")
    val line = Color.parseColor(if (pal.dark) "#3C4043" else "#E3E6E8")
    private val iconTint = Color.parseColor(if (pal.dark) "#C4C7C5" else "#444746")
    private val green2 = Color.parseColor("#1A9A4B")
    private val blue = Color.parseColor("#1A73E8")

    // 整层：遮罩 + 底部面板；点遮罩关闭（锁定时除外）
    val layer = FrameLayout(act).apply { visibility = View.GONE }
    /**
     * Fullscreen dimming view under the panel. It fades in during show and closes the sheet on tap
     * unless modalLock is set.
     */
    private val scrim = View(act).apply {
        setBackgroundColor(Color.argb(150, 0, 0, 0))
        setOnClickListener { if (!modalLock) dismiss() }
    }
    /**
     * isClickable lets the panel take taps that miss its children, so they do not fall through to
     * the scrim and close the sheet.
     */
    private val panel = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL; isClickable = true
        background = GradientDrawable().apply {
            setColor(menuBg)
            // Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left. Only
            // the two top corners are rounded.
            cornerRadii = floatArrayOf(
                dp(22f).toFloat(), dp(22f).toFloat(), dp(22f).toFloat(), dp(22f).toFloat(), 0f, 0f, 0f, 0f
            )
        }
        elevation = dp(12f).toFloat()
    }
    /**
     * Container that show() empties and refills. It sits inside a ScrollView, so tall bodies
     * scroll instead of growing past the screen.
     */
    private val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Set by buildMain only when the model has an update bar, so the caller can push progress into
     * it. Cleared by dismiss.
     */
    var updRow: UpdRow? = null
        private set

    /**
     * Set by buildForce and cleared by dismiss. Its title and sub both point to the force page's
     * status line.
     */
    var forceRow: UpdRow? = null
        private set

    /**
     * Open state comes only from the layer's visibility, which show sets and dismiss clears.
     */
    fun isOpen() = layer.visibility == View.VISIBLE

    /**
     * Builds the fixed frame once: the scrim fills the layer, and the panel holds a 36x4dp grab
     * handle above the scrolling body, anchored to the bottom.
     */
    init {
        layer.addView(scrim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // 顶部抓手提示
        panel.addView(FrameLayout(act).apply {
            addView(View(act).apply {
                background = GradientDrawable().apply { setColor(Color.parseColor("#5F6368")); cornerRadius = dp(2f).toFloat() }
            }, FrameLayout.LayoutParams(dp(36f), dp(4f), Gravity.CENTER))
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(18f)))

        panel.addView(ScrollView(act).apply {
            isVerticalScrollBarEnabled = false
            addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        layer.addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Identifies the body currently shown. It is empty after dismiss, so callers can tell which
     * page is open.
     */
    var tag: String = ""
        private set

    /**
     * Always replaces the body. The slide-and-fade entrance runs only when the sheet was closed,
     * so switching pages on an open sheet swaps content in place.
     */
    fun show(content: View, tag: String) {
        this.tag = tag
        body.removeAllViews(); body.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        if (!isOpen()) {
            // 进入动效：上滑 + 淡入
            layer.visibility = View.VISIBLE
            // The scrim fades from 0 to 1 over 160ms while the panel slides up from 480dp below
            // its place to 0 over 200ms.
            scrim.alpha = 0f; scrim.animate().alpha(1f).setDuration(160).start()
            panel.translationY = dp(480f).toFloat()
            panel.animate().translationY(0f).setDuration(200).start()
        }
    }

    /** 面板底边距跟随导航栏 */
    fun setBottomInset(px: Int) { panel.setPadding(0, 0, 0, px + dp(10f)) }

    /**
     * The optional then callback runs in both paths: right away when the sheet is already closed,
     * or after onDismiss when it is open. Callers can therefore chain an action without checking
     * isOpen.
     */
    fun dismiss(then: (() -> Unit)? = null) {
        if (!isOpen()) { then?.invoke(); return }
        // Resets every per-show field, including the lock, so the next show starts unlocked and
        // untagged.
        layer.visibility = View.GONE; body.removeAllViews(); tag = ""; modalLock = false
        updRow = null; forceRow = null
        onDismiss?.invoke()
        then?.invoke()
    }

    /**
     * Icon at a square dp size tinted with a colour filter, using the theme icon tint unless told
     * otherwise.
     */
    private fun icon(res: Int, sizeDp: Float, tint: Int = iconTint) =
        ImageView(act).apply {
            setImageResource(res); setColorFilter(tint)
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }

    /**
     * The radius is passed in dp. For example, round(green2, 21f) gives a 21dp corner radius.
     */
    private fun round(color: Int, r: Float) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(r).toFloat()
    }

    /**
     * Every label built here is single-line and ends in an ellipsis. Callers that need wrapping,
     * such as Hero.fail, undo this afterwards.
     */
    private fun tv(s: String, size: Float, color: Int = pal.text, bold: Boolean = false) =
        TextView(act).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setSingleLine(true); ellipsize = TextUtils.TruncateAt.END
        }

    private fun sep() = View(act).apply { setBackgroundColor(line) }

    /**
     * Adds the platform list selector as a foreground, giving touch feedback without replacing the
     * view's background.
     */
    private fun ripple(v: View) {
        v.foreground = act.getDrawable(android.R.drawable.list_selector_background)
    }

    /** 程序绘制的开关：滑块靠左/右 */
    fun toggle(on: Boolean): View = FrameLayout(act).apply {
        // The track is green2 when on and grey when off. The 14dp white knob uses END or START
        // gravity with 2dp margins, so its position alone shows the state.
        background = round(if (on) green2 else Color.parseColor(if (pal.dark) "#5F6368" else "#BDC1C6"), 9f)
        addView(View(act).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
        }, FrameLayout.LayoutParams(dp(14f), dp(14f), (if (on) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL).apply {
            leftMargin = dp(2f); rightMargin = dp(2f)
        })
        // Sets its own 32x18dp LinearLayout params. drawTog replaces them with 40x22dp FrameLayout
        // params when it places the toggle in a FrameLayout.
        layoutParams = LinearLayout.LayoutParams(dp(32f), dp(18f))
    }

    // ---------- body 1：主菜单（视频 Hero 可选 + 宫格 + 低序动作行） ----------

    private fun hero(m: Model, on: (String) -> Unit): Hero {
        // Card with a three-stop diagonal gradient and a translucent stroke, padded 12dp. It holds
        // the thumbnail row, the chip strip and the button row.
        val h = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
                if (pal.dark) Color.parseColor("#1E3A28") else Color.parseColor("#E9F6EE"),
                if (pal.dark) Color.parseColor("#1B3324") else Color.parseColor("#EEF8F2"),
                if (pal.dark) Color.parseColor("#22302A") else Color.parseColor("#F3FAF6")
            )).apply { cornerRadius = dp(18f).toFloat(); setStroke(dp(1f), Color.argb(102, 61, 190, 110)) }
        }
        // Created before the layout is wired so its thumb, dur, kicker, title and chips can be
        // placed into the tree below.
        val hr = Hero(h)
        h.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(FrameLayout(act).apply {
                background = round(Color.parseColor("#3D4F6B"), 10f)
                // Clips the thumbnail to the 10dp rounded background.
                clipToOutline = true
                addView(hr.thumb, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(ImageView(act).apply {
                    setImageResource(R.drawable.ycb_mn_play); setColorFilter(Color.WHITE); alpha = 0.9f
                }, FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER))
                addView(hr.dur, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                    rightMargin = dp(4f); bottomMargin = dp(4f)
                })
            }, LinearLayout.LayoutParams(dp(104f), dp(58f)))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0)
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(View(act).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#22C55E")) }
                    }, LinearLayout.LayoutParams(dp(7f), dp(7f)).apply { rightMargin = dp(5f) })
                    addView(hr.kicker)
                })
                // Shows the host when the page title is empty.
                addView(hr.title.apply { setText(m.title.ifEmpty { m.host }) },
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3f) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })

        // The chip strip has a fixed height of 26dp, the same as each chip, so switching between
        // loading text and chips does not change the card height.
        h.addView(hr.chips, LinearLayout.LayoutParams(MATCH_PARENT, dp(26f)).apply { topMargin = dp(10f); bottomMargin = dp(10f) })

        h.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            // The download and share pills send "download" and "share" through the same callback
            // as the rest of the menu.
            hr.dl = pillBtn(R.drawable.ycb_mn_download, "下载视频", Color.WHITE, round(green2, 21f)).apply {
                elevation = dp(3f).toFloat(); setOnClickListener { on("download") }
            }
            hr.share = pillBtn(R.drawable.ycb_mn_share, "分享", pal.text,
                round(if (pal.dark) Color.argb(20, 255, 255, 255) else Color.argb(14, 0, 0, 0), 21f)).apply {
                setOnClickListener { on("share") }
            }
            // Weights 1.6 to 1 make the download pill about 62% of the width left after the 8dp
            // gap.
            addView(hr.dl, LinearLayout.LayoutParams(0, dp(42f), 1.6f).apply { rightMargin = dp(8f) })
            addView(hr.share, LinearLayout.LayoutParams(0, dp(42f), 1f))
        })
        // Starts in the loading state. The caller replaces it with setChips or fail once quality
        // lookup finishes.
        hr.loading()
        return hr
    }

    /**
     * Horizontal pill with a 20dp icon at child 0 and a bold label at child 1. setDl depends on
     * that order.
     */
    private fun pillBtn(res: Int, label: String, color: Int, bg: GradientDrawable) = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        background = bg; contentDescription = label
        addView(icon(res, 20f, color))
        addView(tv(label, 14f, color, true).apply { setPadding(dp(6f), 0, 0, 0) })
    }

    /**
     * Returns the assembled column and, only when m.video is true, the Hero so async lookups can
     * fill it in. The same on callback receives every action string, e.g. "newtab", "find",
     * "settings", "upd:start".
     */
    fun buildMain(m: Model, on: (String) -> Unit): Pair<View, Hero?> {
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // Stays null on the non-video path, which the caller sees as the second element of the
        // pair.
        var hero: Hero? = null
        // 视频 Hero 置顶
        if (m.video) {
            // this.hero makes it clear the call goes to the private builder, not the local var
            // that has the same name.
            hero = this.hero(m, on)
            col.addView(hero.view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                leftMargin = dp(12f); rightMargin = dp(12f); topMargin = dp(2f); bottomMargin = dp(10f)
            })
        } else {
            // 非视频态：站点方块 + 标题 + 域名 + 分享
            col.addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16f), dp(4f), dp(10f), dp(10f))
                // The tile shows the first letter or digit of the host, upper-cased. For host
                // "9abc" it shows "9". On a blank tab, or a host with no letter or digit, it shows
                // "＋".
                addView(TextView(act).apply {
                    // 站点方块：域名首个字母或数字，没有时显示「＋」
                    text = (if (m.onPage) m.host.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() else null) ?: "＋"
                    textSize = 15f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                    setTextColor(Color.parseColor("#4AA3FF"))
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor(if (pal.dark) "#1B1C20" else "#EEF1F4"))
                        cornerRadius = dp(10f).toFloat()
                        setStroke(dp(1f), Color.parseColor(if (pal.dark) "#3A3B40" else "#DADCE0"))
                    }
                }, LinearLayout.LayoutParams(dp(34f), dp(34f)))
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
                    // Off-page, the title and hint are fixed text, and the share button further
                    // down is left out.
                    addView(tv(if (m.onPage) m.title.ifEmpty { m.host } else "新标签页", 14f, pal.text, true))
                    addView(tv(if (m.onPage) "${m.host} · 本页未检测到视频" else "打开视频网页后，这里会出现「下载视频」",
                        11f, pal.sub, false))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Share appears in this header only on a real page. The video path has its own
                // share pill in the Hero.
                if (m.onPage) addView(FrameLayout(act).apply {
                    addView(icon(R.drawable.ycb_mn_share, 22f, pal.text).apply {
                        layoutParams = FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER)
                    })
                    contentDescription = "分享"; setOnClickListener { on("share") }
                    ripple(this)
                }, LinearLayout.LayoutParams(dp(38f), dp(38f)))
            })
            // 标题与工具区之间的分隔线
            col.addView(sep(), LinearLayout.LayoutParams(MATCH_PARENT, dp(1f)).apply {
                leftMargin = dp(16f); rightMargin = dp(16f); topMargin = dp(4f); bottomMargin = dp(4f)
            })
        }

        // —— 工具宫格：单行等分 ——
        col.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(8f), dp(6f), dp(8f), dp(6f))
            // Every cell has weight 1, so the grid splits the width into five or six equal columns
            // depending on m.checkin.
            gridCell(on, R.drawable.ycb_mn_newtab, "新标签页", "newtab")
            gridCell(on, R.drawable.ycb_mn_incog, "无痕", "incog")
            gridCell(on, R.drawable.ycb_mn_bookmark, "书签", "bookmarks")
            gridCell(on, R.drawable.ycb_mn_history, "历史", "history")
            if (m.checkin) gridCell(on, R.drawable.ycb_mn_checkin, "签到", "checkin")
            gridCell(on, R.drawable.ycb_mn_library, "下载与视频", "library", m.dot)
        })
        col.addView(chipRow().also { r ->
            chip(on, r, R.drawable.ycb_mn_find, "查找", "find", m.onPage)
            chip(on, r, R.drawable.ycb_mn_reader, "阅读", "reader", m.readerOk)
            // With saver hidden, desktop joins find and reader as the last chip of the first row,
            // so it gets no trailing margin.
            if (m.saver == null) chip(on, r, R.drawable.ycb_mn_desktop, "桌面版", "desktop", true, m.desktop, true)
        })
        // 省流量开关可见时，桌面版与省流量另起一行
        if (m.saver != null) {
            // When saver is shown, desktop and saver share their own row, and only saver is marked
            // last.
            col.addView(chipRow().also { r ->
                chip(on, r, R.drawable.ycb_mn_desktop, "桌面版", "desktop", true, m.desktop)
                chip(on, r, R.drawable.ycb_ms_data_usage, "省流量", "saver", true, m.saver, true)
            })
        }
        col.addView(sep(), LinearLayout.LayoutParams(MATCH_PARENT, dp(1f)).apply {
            leftMargin = dp(16f); rightMargin = dp(16f); topMargin = dp(8f)
        })

        // —— 设置 + 浏览动作行 ——
        col.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20f), dp(4f), dp(10f), 0)
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setOnClickListener { on("settings") }
                contentDescription = "设置"; setPadding(0, dp(8f), dp(16f), dp(8f))
                addView(icon(R.drawable.ycb_mn_settings, 22f))
                addView(tv("设置", 15f).apply { setPadding(dp(14f), 0, 0, 0) })
            })
            m.vpnLabel?.let { lbl ->
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setOnClickListener { on("vpnset") }
                    contentDescription = lbl; setPadding(0, dp(8f), dp(12f), dp(8f))
                    addView(icon(R.drawable.ycb_ic_vpn_shield, 22f, green2))
                    addView(tv(lbl, 15f).apply { setPadding(dp(10f), 0, 0, 0) })
                })
            }
            // Weight-1 spacer that pushes the forward, refresh and star buttons to the right edge.
            addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))
            mini(on, R.drawable.ycb_mn_fwd, "前进", "fwd", m.canFwd)
            mini(on, R.drawable.ycb_mn_refresh, "刷新", "refresh", m.onPage)
            // One action string "star" serves both states. Only the icon, the label and the tint
            // change with m.starred.
            mini(on, if (m.starred) R.drawable.ycb_ic_star_on else R.drawable.ycb_mn_star,
                if (m.starred) "取消收藏" else "收藏", "star", m.onPage,
                if (m.starred) Color.parseColor("#F5B400") else pal.text)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(50f)))

        // —— 内嵌更新：有可用更新时在菜单里展示可交互更新行 ——
        updRow = null
        // updRow is cleared first, so a model without an update leaves no stale row from an
        // earlier build.
        m.upd?.let { bar ->
            updRow = updBar(bar, m.updDisguised, m.updIcon, m.updDot, on)
            col.addView(updRow!!.view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                leftMargin = dp(12f); rightMargin = dp(12f); topMargin = dp(6f); bottomMargin = dp(2f)
            })
        }
        // Kotlin's to builds the Pair of the column and the optional Hero.
        return col to hero
    }

    /** 宫格单元：浅底圆角图标 + 居中单行文字，可带绿点 */
    private fun LinearLayout.gridCell(on: (String) -> Unit, res: Int, label: String, action: String, dot: Boolean = false) {
        // Each tile is a 54x46dp icon frame above an 11sp label, with weight 1 in the row.
        // this@MenuSheet is needed because this inside the extension refers to the row.
        addView(LinearLayout(this@MenuSheet.act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setOnClickListener { on(action) }; contentDescription = label
            addView(FrameLayout(this@MenuSheet.act).apply {
                addView(FrameLayout(this@MenuSheet.act).apply {
                    background = round(cell, 14f)
                    addView(icon(res, 23f, pal.text).apply { layoutParams = FrameLayout.LayoutParams(dp(23f), dp(23f), Gravity.CENTER) })
                }, FrameLayout.LayoutParams(dp(44f), dp(44f), Gravity.CENTER_HORIZONTAL))
                // The dot sits at the top-end of the frame with a menuBg-coloured stroke, so it
                // looks cut out from the tile.
                if (dot) addView(View(this@MenuSheet.act).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(pal.green); setStroke(dp(2f), menuBg) }
                }, FrameLayout.LayoutParams(dp(11f), dp(11f), Gravity.TOP or Gravity.END).apply { rightMargin = dp(2f) })
            }, LinearLayout.LayoutParams(dp(54f), dp(46f)))
            addView(android.widget.TextView(this@MenuSheet.act).apply {
                text = label; textSize = 11f; setTextColor(pal.text)
                maxLines = 1; gravity = Gravity.CENTER
                includeFontPadding = false
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6f) })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    /**
     * Horizontal container with 14dp side padding. chip() fills it with equal-weight chips.
     */
    private fun chipRow() = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(14f), dp(4f), dp(14f), dp(4f))
    }

    /**
     * Adds one weight-1 chip to row. toggleOn, when not null, appends a drawn switch and adds 8dp
     * of space after the label. last drops the 8dp right margin so the row ends flush.
     */
    private fun chip(on: (String) -> Unit, row: LinearLayout, res: Int, label: String, action: String,
                     enabled: Boolean, toggleOn: Boolean? = null, last: Boolean = false) {
        row.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            background = round(cell, 12f)
            contentDescription = label
            // Disabled chips are drawn at 40% alpha and also ignore clicks in the listener. For
            // example, find is disabled when m.onPage is false.
            alpha = if (enabled) 1f else 0.4f; isEnabled = enabled
            setOnClickListener { if (enabled) on(action) }
            addView(icon(res, 18f))
            addView(tv(label, 13f).apply { setPadding(dp(6f), 0, if (toggleOn != null) dp(8f) else 0, 0) })
            if (toggleOn != null) addView(toggle(toggleOn))
        }, LinearLayout.LayoutParams(0, dp(36f), 1f).apply { if (!last) rightMargin = dp(8f) })
    }

    /**
     * 42dp square icon button for the action row. Disabled buttons are drawn at 35% alpha and
     * their clicks are ignored.
     */
    private fun LinearLayout.mini(on: (String) -> Unit, res: Int, label: String, action: String, enabled: Boolean, tint: Int = pal.text) {
        addView(FrameLayout(act).apply {
            addView(icon(res, 22f, tint).apply {
                layoutParams = FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER)
            })
            alpha = if (enabled) 1f else 0.35f
            contentDescription = label
            setOnClickListener { if (enabled) on(action) }
        }, LinearLayout.LayoutParams(dp(42f), dp(42f)))
    }

    // ---------- body 2：强制更新 ----------

    /** 可交互更新行：标题/副标题/右侧动作按钮 + 下载进度条 */
    inner class UpdRow(val view: LinearLayout, val title: TextView, val sub: TextView,
                       val btn: TextView, val bar: android.widget.ProgressBar) {
        /**
         * The action string sent as "upd:<action>" when the row or button is tapped. The value
         * "none" means nothing can be tapped right now.
         */
        var action = "start"

        /**
         * Copies the bar's text and action. The button is hidden when its label is empty. The
         * progress bar appears only while downloading: action "none", no button, pct at least 0
         * and a title beginning with "正在". updBar's first call passes pct -1, which keeps the bar
         * hidden.
         */
        fun set(b: UpdatePrompt.Bar, pct: Int) {
            title.text = b.title; sub.text = b.sub; action = b.action
            btn.text = b.btn; btn.visibility = if (b.btn.isEmpty()) View.GONE else View.VISIBLE
            val progressing = b.action == "none" && b.btn.isEmpty() && pct >= 0 && b.title.startsWith("正在")
            bar.visibility = if (progressing) View.VISIBLE else View.GONE
            bar.progress = pct
        }
    }

    /** 中性下载图标（不显示品牌时用） */
    private fun neutralIcon(sz: Float) = FrameLayout(act).apply {
        // Rounded square with a corner radius of a quarter of sz and a download glyph at 55% of
        // sz. For sz 38 that is a 9.5dp radius and a 20.9dp icon.
        background = round(if (pal.dark) Color.parseColor("#3C4043") else Color.parseColor("#E8F0FE"), sz / 4)
        addView(icon(R.drawable.ycb_mn_download, sz * 0.55f,
            if (pal.dark) Color.parseColor("#8AB4F8") else blue).apply {
            layoutParams = FrameLayout.LayoutParams(dp(sz * 0.55f), dp(sz * 0.55f), Gravity.CENTER)
        })
    }

    /**
     * Uses the neutral icon when no drawable is given. Otherwise the drawable is clipped to a
     * transparent rounded square with the same quarter-size radius.
     */
    private fun brandIcon(d: Drawable?, sz: Float): View = if (d == null) neutralIcon(sz)
    else ImageView(act).apply {
        setImageDrawable(d); scaleType = ImageView.ScaleType.FIT_CENTER
        clipToOutline = true; background = round(0, sz / 4)
    }

    /** 主操作按钮统一样式 */
    private fun mainBtn(label: String, disguised: Boolean, h: Float) = TextView(act).apply {
        // Heights of 44dp or more get 16sp text, so the 48dp force button uses 16sp and the 36dp
        // row button uses 14sp.
        text = label; textSize = if (h >= 44f) 16f else 14f
        typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        setTextColor(Color.WHITE); includeFontPadding = false
        // The radius of h/2 in dp gives a full pill. Disguised buttons use flat blue, the others a
        // horizontal two-stop gradient.
        background = if (disguised) round(blue, h / 2) else GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor("#43C46A"), Color.parseColor("#0F7A3A"))
        ).apply { cornerRadius = dp(h / 2).toFloat() }
        setPadding(dp(16f), 0, dp(16f), 0)
    }

    /** 菜单内更新行：左图标 + 标题/副标题 + 右动作按钮，底部下载进度条 */
    fun updBar(b: UpdatePrompt.Bar, disguised: Boolean, ic: Drawable?, dot: Boolean, on: (String) -> Unit): UpdRow {
        // Disguised rows use the plain cell fill. Otherwise the row gets a tinted fill with a
        // translucent stroke.
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(10f), dp(10f), dp(10f))
            contentDescription = "更新"
            background = GradientDrawable().apply {
                cornerRadius = dp(16f).toFloat()
                if (disguised) setColor(cell)
                else {
                    setColor(if (pal.dark) Color.parseColor("#1E3A28") else Color.parseColor("#E9F6EE"))
                    setStroke(dp(1f), Color.argb(130, 61, 190, 110))
                }
            }
        }
        val tv1 = tv(b.title, 15f, pal.text, true)
        val sub = tv(b.sub, 12f, pal.sub, false)
        // minWidth keeps short labels from shrinking the button below 64dp.
        val btn = mainBtn(b.btn, disguised, 36f).apply { minWidth = dp(64f) }
        box.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(act).apply {
                // Turning off clipping lets the update dot, offset by -3dp, hang past the corner
                // of the 40dp icon frame.
                clipChildren = false
                addView(if (disguised) neutralIcon(38f) else brandIcon(ic, 38f),
                    FrameLayout.LayoutParams(dp(38f), dp(38f), Gravity.CENTER))
                if (dot) addView(View(act).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#EA4335")); setStroke(dp(2f), menuBg) }
                }, FrameLayout.LayoutParams(dp(11f), dp(11f), Gravity.TOP or Gravity.END).apply { rightMargin = -dp(3f); topMargin = -dp(3f) })
            }, LinearLayout.LayoutParams(dp(40f), dp(40f)))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(8f), 0)
                addView(tv1); sub.setPadding(0, dp(2f), 0, 0); addView(sub)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(btn, LinearLayout.LayoutParams(WRAP_CONTENT, dp(36f)))
        })
        // Horizontal bar from 0 to 100, hidden until set() finds a download in progress.
        val bar = android.widget.ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(if (disguised) blue else green2)
        }
        box.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, dp(4f)).apply { topMargin = dp(8f) })
        val r = UpdRow(box, tv1, sub, btn, bar)
        // Applies the starting state with pct -1, so the progress bar starts hidden.
        r.set(b, -1)
        // The button always sends the current action. The listener reads r.action at tap time, so
        // later set() calls change what it sends.
        btn.setOnClickListener { on("upd:${r.action}") }
        // The whole row also works as a button, but only when the action is not "none".
        r.view.setOnClickListener { if (r.action != "none") on("upd:${r.action}") }
        return r
    }

    /** 强制更新页：版本信息 + 更新日志 + 进度与主按钮，状态由 [forceApply] 就地刷新 */
    fun buildForce(info: UpdatePrompt.Info, b: UpdatePrompt.Bar, disguised: Boolean, ic: Drawable?,
                   productName: String, on: (String) -> Unit): View {
        // Builds the page top to bottom: a heading, a separator, then one padded section with the
        // icon and versions, the changelog, the size, a warning, progress, the status line, the
        // main button and a secondary link.
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(tv("需要更新", 18f, pal.text, true).apply {
            setPadding(dp(20f), dp(2f), dp(20f), dp(12f))
        })
        col.addView(sep(), LinearLayout.LayoutParams(MATCH_PARENT, dp(1f)))

        // —— 信息区：大图标 + 新版本号 + 当前版本 ——
        val info2 = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20f), dp(14f), dp(20f), dp(6f))
        }
        info2.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(if (disguised) neutralIcon(48f) else brandIcon(ic, 48f),
                LinearLayout.LayoutParams(dp(48f), dp(48f)))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0)
                addView(tv(if (disguised) "新版本 ${info.version}" else "$productName v${info.version}",
                    17f, pal.text, true))
                addView(tv("当前版本 ${UpdatePrompt.verLabel(info.current, disguised)}", 12f, pal.sub, false)
                    .apply { setPadding(0, dp(2f), 0, 0) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })

        // Disguised mode uses UpdatePrompt.plainLines. Otherwise the parsed changelog is used,
        // with one default line when it is empty.
        val cl = if (disguised) UpdatePrompt.plainLines(info) else {
            UpdatePrompt.lines(info.changelog).ifEmpty { listOf("优化体验，修复问题") }
        }
        info2.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(12f), 0, 0)
            // No more than eight bullet lines are shown, whatever the changelog length.
            cl.take(8).forEach { item ->
                addView(TextView(act).apply {
                    text = "•  $item"; textSize = 15f; setTextColor(pal.text)
                    setLineSpacing(dp(2f).toFloat(), 1f); setPadding(0, dp(2f), 0, dp(2f))
                })
            }
        })
        // The size in bytes is shown in MiB with one decimal. For example, 1572864 becomes "大小 1.5
        // MB". A size of zero or less hides the line.
        if (info.size > 0) {
            info2.addView(tv("大小 %.1f MB".format(info.size / 1048576.0), 13f, pal.sub, false)
                .apply { setPadding(0, dp(8f), 0, 0) })
        }
        // 交互区：提示 / 进度条 / 状态行 / 主按钮
        info2.addView(TextView(act).apply {
            text = "当前版本已停止支持，请更新后继续使用"; textSize = 13f
            setTextColor(Color.parseColor("#D93025")); setPadding(0, dp(8f), 0, 0)
        })
        // Progress bar for this page. Only applyForce changes its visibility and value.
        val forceBar = android.widget.ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(if (disguised) blue else green2)
        }
        info2.addView(forceBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(4f)).apply { topMargin = dp(12f) })
        val forceSub = tv("", 13f, pal.sub, false).apply { visibility = View.GONE }
        info2.addView(forceSub, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(4f) })
        val forceBtn = mainBtn("立即更新", disguised, 48f)
        info2.addView(forceBtn, LinearLayout.LayoutParams(MATCH_PARENT, dp(48f)).apply { topMargin = dp(12f) })
        info2.addView(TextView(act).apply {
            text = if (disguised) "稍后再说" else "用浏览器下载安装包"
            textSize = 14f; gravity = Gravity.CENTER
            setTextColor(if (disguised) pal.sub else if (pal.dark) Color.parseColor("#7DDB9B") else green2)
            setPadding(0, dp(12f), 0, dp(8f))
            setOnClickListener { on(if (disguised) "upd:later" else "upd:web") }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        col.addView(info2)
        // 复用 UpdRow 持有按钮、状态行与进度条
        val row = UpdRow(LinearLayout(act), forceSub, forceSub, forceBtn, forceBar)
        // Saves a closure over this page's views, so later calls to forceApply(bar, pct) redraw
        // them in place.
        forceApply = { nb, p -> applyForce(row, forceBtn, forceSub, forceBar, nb, p) }
        // Draws the starting state with pct -1, which applyForce clamps to 0 progress.
        applyForce(row, forceBtn, forceSub, forceBar, b, -1)
        // Reads row.action at tap time, so taps are ignored while applyForce has left the action
        // at "none".
        forceBtn.setOnClickListener { if (row.action != "none") on("upd:${row.action}") }
        // Holds only the action state for this page. Its title and sub fields both refer to
        // forceSub.
        forceRow = row
        return col
    }

    /**
     * Set by the latest buildForce call. Callers use it to send bar and percent updates to the
     * force page.
     */
    var forceApply: ((UpdatePrompt.Bar, Int) -> Unit)? = null
        private set

    /**
     * Redraws the force page from bar b and percent pct.
     */
    private fun applyForce(row: UpdRow, btn: TextView, sub: TextView, bar: android.widget.ProgressBar,
                           b: UpdatePrompt.Bar, pct: Int) {
        row.action = b.action
        // The plain start state, action "start" with button "更新", is shown as the fixed "立即更新"
        // label with no status line.
        val installing = b.action == "start" && b.btn == "更新"
        // For example, action "none" with an empty btn shows "正在更新…". The button is then disabled
        // at 60% alpha, and the status shows the "正在…" title.
        btn.text = when {
            installing -> "立即更新"
            b.btn.isNotEmpty() -> b.btn
            else -> "正在更新…"
        }
        // Enabled exactly when there is an action to send, which the click listener also checks.
        btn.isEnabled = b.action != "none"
        btn.alpha = if (btn.isEnabled) 1f else 0.6f
        // 动作按钮自带文案，状态行只在有独立信息时显示（进行中 title / 其它 title：sub）
        sub.text = if (installing) "" else if (b.title.startsWith("正在") || (b.action == "install" && b.btn == "安装")) {
            b.title
        } else {
            "${b.title}：${b.sub}"
        }
        sub.visibility = if (sub.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Unlike UpdRow.set, the bar here needs only action "none" and the "正在" title prefix. It
        // does not check btn or pct.
        bar.visibility = if (b.action == "none" && b.title.startsWith("正在")) View.VISIBLE else View.GONE
        // Negative percentages, such as the -1 used for the first draw, become 0.
        bar.progress = pct.coerceAtLeast(0)
    }

    // ---------- body 3：分享选项 ----------

    fun buildShare(remember0: Boolean, onPick: (Boolean, Boolean) -> Unit): View {
        // Share choice page. Each option reports whether the card was chosen, together with the
        // current state of the remember toggle.
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18f), dp(4f), dp(18f), dp(4f)) }
        // Local state captured by the option and toggle closures. Tapping the toggle changes it,
        // and it is read only when an option is picked.
        var remember = remember0
        col.addView(tv("分享这个视频", 17f, pal.text, true).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                leftMargin = dp(4f); bottomMargin = dp(12f)
            }
        })
        // Local builder for one tappable option card. hero gives it the highlighted fill, stroke
        // and green icon tile, and card is the first value passed to onPick.
        fun option(res: Int, title: String, sub: String, hero: Boolean, card: Boolean) {
            col.addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14f), dp(14f), dp(10f), dp(14f))
                background = GradientDrawable().apply {
                    cornerRadius = dp(16f).toFloat()
                    setColor(if (hero) (if (pal.dark) Color.parseColor("#1E3A28") else Color.parseColor("#E9F6EE")) else cell)
                    if (hero) setStroke(dp(1f), Color.argb(130, 61, 190, 110))
                }
                // Passes remember as it is at tap time, not as it was when the page was built.
                setOnClickListener { onPick(card, remember) }
                contentDescription = title
                addView(FrameLayout(act).apply {
                    background = round(if (hero) green2 else Color.parseColor(if (pal.dark) "#4A4B50" else "#DADCE0"), 12f)
                    addView(icon(res, 24f, if (hero || pal.dark) Color.WHITE else pal.text)
                        .apply { layoutParams = FrameLayout.LayoutParams(dp(24f), dp(24f), Gravity.CENTER) })
                }, LinearLayout.LayoutParams(dp(48f), dp(48f)))
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(14f), 0, dp(6f), 0)
                    addView(tv(title, 16f, pal.text, true))
                    addView(tv(sub, 12f, pal.sub, false).apply { setPadding(0, dp(3f), 0, 0) })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(icon(R.drawable.ycb_ms_chevron_right, 20f, pal.sub))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12f) })
        }
        // Two options are built: the card share highlighted with card true, and the link share
        // with card false.
        option(R.drawable.ycb_mn_card, "野草分享卡片", "封面＋标题＋原网页链接，好友点开直接看", hero = true, card = true)
        option(R.drawable.ycb_mn_link, "只分享链接", "打开系统分享，复制或发送网址", hero = false, card = false)
        // 「记住我的选择」开关，选项点击时一并回传
        col.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4f), dp(4f), 0, dp(6f))
            // The toggle sits in a wrapper, so each tap can redraw it by replacing the wrapper's
            // child.
            val togWrap = FrameLayout(act)
            drawTog(togWrap, remember)
            addView(togWrap, LinearLayout.LayoutParams(dp(40f), dp(22f)))
            addView(tv("记住我的选择（可在设置里改）", 13f, pal.sub, false).apply { setPadding(dp(12f), 0, 0, 0) })
            // The whole row flips the flag and redraws the switch. Nothing is reported until an
            // option is picked.
            setOnClickListener { remember = !remember; drawTog(togWrap, remember) }
            contentDescription = "记住我的选择"
        })
        return col
    }

    /**
     * Replaces the wrapper's child with a fresh toggle sized 40x22dp, because toggle() draws a
     * fixed state and cannot be changed in place.
     */
    private fun drawTog(wrap: FrameLayout, on: Boolean) {
        wrap.removeAllViews()
        wrap.addView(toggle(on).apply { layoutParams = FrameLayout.LayoutParams(dp(40f), dp(22f)) })
    }
}
