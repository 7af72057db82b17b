/*
 * Serializes an ink drawing to a compact Base64 string and back. Encode writes a version byte, the
 * height, then each stroke's tool, color, width and points into a growable byte buffer. Decode
 * reads the same fields in the same order and returns null on any malformed input.
 */
package org.dortador.project.ui.notes.ink

import kotlin.io.encoding.Base64
import kotlin.math.roundToInt

/** Codec binaire des dessins : varints et zigzag, encodé en Base64. */
object InkCodec {
    private const val VERSION = 1

    fun encode(d: InkDrawing): String {
        val out = Bytes()
        out.writeByte(VERSION)
        // Lengths are stored as whole tenths, so 12.34 becomes 123 and decodes as 12.3.
        out.varint(toTenths(d.height))
        out.varint(d.strokes.size.toLong())
        for (s in d.strokes) {
            out.writeByte(s.tool.ordinal)
            out.varint(s.color)
            out.varint(toTenths(s.width))
            out.varint(s.points.size.toLong())
            var px = 0L
            var py = 0L
            for (pt in s.points) {
                val x = toTenths(pt.x)
                val y = toTenths(pt.y)
                // Each point is stored relative to the previous one, starting from the origin, so
                // nearby points give small deltas and short varints.
                out.zigzag(x - px)
                out.zigzag(y - py) // deltas en dixièmes
                // Pressure is clamped to 0..1 and scaled to one byte, so 0.5 becomes 128.
                out.writeByte((pt.p.coerceIn(0f, 1f) * 255).roundToInt()) // pression sur un octet
                px = x
                py = y
            }
        }
        return Base64.encode(out.toByteArray())
    }

    fun decode(text: String): InkDrawing? =
        runCatching {
            val r = Reader(Base64.decode(text))
            // A failed require, a bad Base64 string, an out-of-range read or an unknown tool index
            // all throw, and runCatching turns them into null.
            require(r.readByte() == VERSION)
            val height = r.varint() / 10f
            val strokes =
                List(r.varint().toInt()) {
                    val tool = InkTool.entries[r.readByte()]
                    val color = r.varint()
                    val width = r.varint() / 10f
                    var x = 0L
                    var y = 0L
                    val points =
                        List(r.varint().toInt()) {
                            x += r.zigzag()
                            y += r.zigzag()
                            InkPoint(x / 10f, y / 10f, r.readByte() / 255f)
                        }
                    InkStroke(tool, color, width, points)
                }
            InkDrawing(height, strokes)
        }.getOrNull()

    private fun toTenths(f: Float): Long = (f * 10).roundToInt().toLong()

    /** Tampon d'octets auto-croissant. */
    private class Bytes {
        private var buf = ByteArray(256)
        private var count = 0

        fun writeByte(v: Int) {
            if (count == buf.size) buf = buf.copyOf(buf.size * 2)
            buf[count++] = v.toByte()
        }

        fun varint(value: Long) {
            var v = value
            // Emits seven bits per byte, lowest first, with the high bit set while more bytes
            // follow; 300 gives 0xAC and then 0x02.
            while (v and 0x7F.inv().toLong() != 0L) {
                writeByte(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            writeByte(v.toInt())
        }

        // Zigzag maps signed values to unsigned ones so that small negatives stay short: -1
        // becomes 1 and 1 becomes 2.
        fun zigzag(v: Long) = varint((v shl 1) xor (v shr 63))

        fun toByteArray(): ByteArray = buf.copyOf(count)
    }

    private class Reader(private val buf: ByteArray) {
        private var position = 0

        fun readByte(): Int = buf[position++].toInt() and 0xFF

        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = readByte()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        /**
         * Undoes the zigzag mapping: 3 gives 1 xor -1, which is -2.
         */
        fun zigzag(): Long = varint().let { (it ushr 1) xor -(it and 1L) }
    }
}
