package com.velvavio.browser.ads.sandbox

import android.os.Bundle
import android.view.InputDevice
import android.view.MotionEvent

/**
 * Touch pass-through: the host packs a touch on its container into a Bundle
 * together with its own size, and the sandbox rebuilds it as a synthetic
 * MotionEvent, scaling the coordinates from the host size to its own.
 * Pointer ids are carried over unchanged.
 */
object TouchRelay {

    /** Actions worth relaying: down, up, move, cancel, pointer down and pointer up. */
    fun relayable(actionMasked: Int): Boolean = when (actionMasked) {
        // Hover, scroll and other actions are not relayed.
        MotionEvent.ACTION_DOWN,
        MotionEvent.ACTION_POINTER_DOWN,
        MotionEvent.ACTION_MOVE,
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_POINTER_UP,
        MotionEvent.ACTION_CANCEL -> true
        else -> false
    }

    /** Host-side packing. */
    fun pack(ev: MotionEvent, hostW: Int, hostH: Int): Bundle {
        // Pointers are packed in index order. unpack rebuilds them in that same order.
        val n = ev.pointerCount
        val ids = IntArray(n)
        val xs = FloatArray(n)
        val ys = FloatArray(n)
        val props = MotionEvent.PointerProperties()
        val coords = MotionEvent.PointerCoords()
        for (i in 0 until n) {
            ev.getPointerProperties(i, props)
            ev.getPointerCoords(i, coords)
            ids[i] = props.id
            xs[i] = coords.x
            ys[i] = coords.y
        }
        return Bundle().apply {
            // The full action is stored, not only the masked part. The pointer index bits of
            // POINTER_DOWN/UP stay valid because the index order is preserved.
            putInt("a", ev.action)
            putLong("dt", ev.downTime)
            putLong("et", ev.eventTime)
            putIntArray("ids", ids)
            putFloatArray("xs", xs)
            putFloatArray("ys", ys)
            putInt("meta", ev.metaState)
            // The host size travels with the touch so that the sandbox can rescale it to its own
            // size.
            putInt("hw", hostW)
            putInt("hh", hostH)
        }
    }

    /**
     * Sandbox-side reconstruction. Null when the bundle does not describe a
     * usable touch.
     */
    fun unpack(b: Bundle, dstW: Int, dstH: Int): MotionEvent? {
        val ids = b.getIntArray("ids") ?: return null
        val xs = b.getFloatArray("xs") ?: return null
        val ys = b.getFloatArray("ys") ?: return null
        val n = ids.size
        // MotionEvent.obtain needs at least one pointer and one coordinate pair per id, so an
        // empty or mismatched set is rejected.
        if (n == 0 || xs.size != n || ys.size != n) return null

        // A missing size reads as 0. scale then leaves the coordinates unscaled.
        val hostW = b.getInt("hw")
        val hostH = b.getInt("hh")

        val props = Array(n) { i ->
            MotionEvent.PointerProperties().apply {
                id = ids[i]
                // The original tool type is not carried. Every rebuilt pointer is a finger.
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(n) { i ->
            MotionEvent.PointerCoords().apply {
                x = scale(xs[i], hostW, dstW)
                y = scale(ys[i], hostH, dstH)
                // Nonzero pressure and size.
                pressure = 1f
                size = 1f
            }
        }
        // The rebuilt event reports deviceId 0 and a touchscreen source, whatever its origin was.
        return MotionEvent.obtain(
            b.getLong("dt"), b.getLong("et"),
            b.getInt("a"), n, props, coords,
            b.getInt("meta"),
            0, 1f, 1f,          // buttonState, xPrecision, yPrecision
            0,                  // deviceId
            0,                  // edgeFlags
            InputDevice.SOURCE_TOUCHSCREEN,
            0,                  // flags
        )
    }

    /**
     * Worked example: v=100, from=200, to=400 gives 200. A non-positive size on either side
     * returns v unchanged.
     */
    fun scale(v: Float, from: Int, to: Int): Float =
        if (from <= 0 || to <= 0 || from == to) v else v * to / from
}
