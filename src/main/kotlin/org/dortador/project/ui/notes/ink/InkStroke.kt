package org.dortador.project.ui.notes.ink

class InkStroke(
    val tool: InkTool,
    val color: Long, // 0 = "use the current theme ink colour"
    val width: Float,
    val points: List<InkPoint>,
) {
    /** Bounding box, padded by the stroke width (lazy: built on first use). */
    val bounds: FloatArray by lazy {
        // With no points these stay unchanged, which leaves left greater than right.
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        for (pt in points) {
            l = minOf(l, pt.x); t = minOf(t, pt.y)
            r = maxOf(r, pt.x); b = maxOf(b, pt.y)
        }
        // The box is padded by the full width on each side, not half.
        floatArrayOf(l - width, t - width, r + width, b + width) // [left, top, right, bottom]
    }

    companion object {
        /** 0 = the theme ink colour. */
        const val INK = 0L
    }
}
