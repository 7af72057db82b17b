package org.dortador.project.ui.finance

import kotlin.math.round

/**
 * Tiny safe arithmetic evaluator. We never eval() anything — just + − × ÷ /
 * parentheses, percentages and the word "de" on plain digits. Thousands
 * separators ("4 200 000", "2'500") are skipped, and a dot or comma is read as
 * a decimal point ("4.2", "4000,5"). Returns null when the string isn't a
 * complete valid expression.
 */
internal object SimulationMath {

    /** Evaluate [expression] and round to the nearest whole number, or null. */
    fun evaluate(expression: String): Long? {
        val parser = Parser(expression)
        val value = parser.expr() ?: return null
        // Trailing input rejects the whole string: "2 3" parses 2, then atEnd fails, so null.
        if (!parser.atEnd() || value.isNaN() || value.isInfinite()) return null
        // round() sends ties to even, so 2.5 gives 2; toLong clamps huge values.
        return round(value).toLong()
    }

    /** Sum of every line. A line that doesn't evaluate counts as 0. */
    fun total(expressions: List<String>): Long = expressions.sumOf { evaluate(it) ?: 0L }

    fun isBlank(expression: String): Boolean = expression.isBlank()

    /** Recursive-descent evaluator: expr := term (('+'|'-') term)* ; etc. */
    private class Parser(source: String) {
        // Normalize the unicode spaces thousands separators often use to a plain
        // space, which `skip()` already discards between tokens.
        private val s = source
            .replace('\u00A0', ' ') // NBSP
            .replace('\u202F', ' ') // narrow NBSP
            .replace('\u2009', ' ') // thin space
        private var i = 0

        /** True when only spaces remain after the parsed input. */
        fun atEnd(): Boolean {
            skip()
            return i >= s.length
        }

        // Only ' ' is skipped; a tab or newline stops parsing, making evaluate return null.
        private fun skip() { while (i < s.length && s[i] == ' ') i++ }
        private fun peek(): Char? = if (i < s.length) s[i] else null

        // expr := term (('+'|'-') term)*
        fun expr(): Double? {
            // Loop folds left to right, so "10 - 3 - 2" = 5.
            var acc = term() ?: return null
            while (true) {
                skip()
                when (peek()) {
                    '+' -> { i++; acc += term() ?: return null }
                    '-', '−', '–' -> { i++; acc -= term() ?: return null }
                    else -> return acc
                }
            }
        }

        // term := factor (('*'|'×'|'x'|'X'|'/'|'÷'|':') factor)*  — plus the
        // word "de" meaning "of"/multiply, as in "25% de 26 000 000".
        private fun term(): Double? {
            var acc = factor() ?: return null
            while (true) {
                skip()
                when (peek()) {
                    '*', '×', 'x', 'X' -> { i++; acc *= factor() ?: return null }
                    '/', '÷', ':' -> { i++; val d = factor() ?: return null; if (d == 0.0) return null; acc /= d }
                    else -> {
                        // the word "de" (of/×) between two factors of a percentage
                        if (s.startsWith("de ", i) || s.startsWith("de\u0000", i)) {
                            // Consume only "de"; factor() skips the following space itself.
                            i += 2
                            acc *= factor() ?: return null
                        } else {
                            // Any other character ends the term with i untouched, for expr() or
                            // atEnd() to judge.
                            return acc
                        }
                    }
                }
            }
        }

        // factor := '-' factor | '+' factor | '(' expr ')' | number, then an
        // optional trailing "%" turning the factor into a percentage ("25%" = 0.25).
        // The percentage binds tighter than × ÷, so "4200000 * 25%" = 4200000×0.25
        // and "25% de 26000000" = 0.25×26000000.
        private fun factor(): Double? {
            skip()
            // Empty or exhausted input yields null here.
            return when (peek() ?: return null) {
                '-', '−', '–' -> { i++; -(factor() ?: return null) }
                '+' -> { i++; factor() }
                '(' -> {
                    i++
                    val v = expr() ?: return null
                    skip()
                    // An unclosed "(" makes the whole expression null.
                    if (peek() != ')') return null
                    // A percent also applies to a group: "(10+15)%" = 0.25.
                    i++
                    percent(v)
                }
                else -> {
                    val n = number() ?: return null
                    percent(n)
                }
            }
        }

        /** Apply a single trailing "%": "25%" → 25/100. */
        private fun percent(base: Double): Double {
            skip()
            if (peek() != '%') return base
            i++
            return base / 100.0
        }

        private fun number(): Double? {
            skip()
            val start = i
            val digits = StringBuilder()
            var sawDot = false
            while (i < s.length) {
                val c = s[i]
                when {
                    // Separators fall through to i++ without being appended, so "4 200" collects
                    // "4200".
                    c.isDigit() -> digits.append(c)
                    // Thousands separators (space, ’, ') only count when a 3-digit
                    // group REALLY follows ("4 200", "2'500", "4 200 000") — so
                    // " + 100" or "10' de" never glue digits across them.
                    (c == ' ' || c == '\'' || c == '’') && digits.isNotEmpty() && !sawDot &&
                        groupFollows(i + 1) -> Unit
                    // A dot/comma followed by a digit is a decimal point ("4.2",
                    // or Spanish "4000,5"). Only one.
                    (c == '.' || c == ',') && !sawDot && digits.isNotEmpty() &&
                        i + 1 < s.length && s[i + 1].isDigit() -> {
                        // A second dot ends the number: "1.2.3" reads 1.2, then atEnd fails.
                        sawDot = true
                        digits.append('.')
                    }
                    else -> break
                }
                i++
            }
            // Rewind so a failed number consumes nothing.
            if (digits.isEmpty()) { i = start; return null }
            return digits.toString().toDoubleOrNull()
        }

        /** True when exactly 3 digits follow [at] (then maybe a non-digit) — a thousands group. */
        private fun groupFollows(at: Int): Boolean {
            if (at + 3 > s.length) return false
            if (!(s[at].isDigit() && s[at + 1].isDigit() && s[at + 2].isDigit())) return false
            // A fourth digit means no group: "4 2000" stops at 4.
            return at + 3 >= s.length || !s[at + 3].isDigit()
        }
    }
}
