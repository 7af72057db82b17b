package org.dortador.project.ui.notes

import kotlin.math.max
import kotlin.math.min

/**
 * Text transforms for Markdown editing.
 *
 * Pure and newline-aware: every function takes the document as a string plus a
 * cursor/selection and returns the full new text and where the cursor should
 * land.
 *
 * Line-scoped operations apply block syntax to whole line spans
 * ([lineStart]..[lineEnd]) rather than wrapping a raw multi-line selection
 * inside one marker pair.
 */
object MarkdownEdits {

    /**
     * Wrap/unwrap an inline marker pair (`**bold**`, `*italic*`, `_`, `~`, `` ` ``).
     * Collapsed caret inside a word expands to the word; a collapsed caret with
     * nothing to act on inserts marker+marker and parks the caret between them.
     * Multi-line selections are marked line-by-line so no marker spans a
     * newline. Selections that already carry markers (inside or around) unwrap.
     */
    fun toggleWrap(text: String, start: Int, end: Int, marker: String): MdEdit {
        val s = min(start, end)
        val e = max(start, end)
        val m = marker.length

        if (s == e) {
            val (ws, we) = wordAround(text, s)
            // No word around the caret: insert an empty marker pair.
            if (ws == we) {
                return MdEdit(
                    text.substring(0, s) + marker + marker + text.substring(s),
                    s + m
                )
            }
            val r = toggleWrap(text, ws, we, marker)
            // A collapsed caret never lands on a marker character, because wordAround stops at
            // `*`, `_`, `~` and backticks. So the word only shrinks through the hugging-marker
            // branch, which drops exactly m characters before the caret; growth adds m before it.
            val wordGrew = r.text.length > text.length
            return MdEdit(r.text, if (wordGrew) s + m else s - m)
        }

        // Markers hugging the selection → remove them.
        if (s >= m && e + m <= text.length &&
            text.regionMatches(s - m, marker, 0, m, false) &&
            text.regionMatches(e, marker, 0, m, false)
        ) {
            // Selection stays on the same inner text, shifted left by the removed opening marker.
            // For example, selecting "b" in "x**b**y" gives "xby" with 1..2.
            val t = text.substring(0, s - m) + text.substring(s, e) + text.substring(e + m)
            return MdEdit(t, s - m, e - m)
        }

        val segments = segments(text, s, e)
        // An all-whitespace selection has nothing to mark and comes back unchanged.
        if (segments.isEmpty()) return MdEdit(text, s, e)

        // Each span must be at least 2m long, so an opening and closing marker never overlap. A
        // bare "**" does not count as wrapped.
        val allWrapped = segments.all { (a, b) ->
            b - a >= 2 * m &&
                text.regionMatches(a, marker, 0, m, false) &&
                text.regionMatches(b - m, marker, 0, m, false)
        }

        val out = StringBuilder()
        var last = 0
        for ((a, b) in segments) {
            out.append(text, last, a)
            if (allWrapped) {
                out.append(text, a + m, b - m)
            } else {
                out.append(marker).append(text, a, b).append(marker)
            }
            last = b
        }
        out.append(text, last, text.length)
        val t = out.toString()

        return if (segments.size == 1) {
            val (a, b) = segments[0]
            // Bounds come from the trimmed segment, not the raw selection, so surrounding spaces
            // drop out of the new selection.
            if (allWrapped) MdEdit(t, a, b - 2 * m) else MdEdit(t, a + m, b + m)
        } else {
            // Every segment gains or loses 2m. Two lines wrapped in "**" move the end by +8 while
            // the start stays put.
            MdEdit(t, s, e + (t.length - text.length))
        }
    }

    /**
     * Apply or remove a single-line block marker across every line the
     * selection touches. Applying while ALL touched, non-blank lines already
     * carry the marker removes it (so the button doubles as the toggle);
     * otherwise the marker is applied to every line. Ordered numbering counts
     * 1..n over the touched lines.
     */
    fun toggleLine(text: String, start: Int, end: Int, kind: MdLine): MdEdit {
        val s = min(start, end)
        var e = max(start, end)
        // Without this, selecting a whole line together with its newline would also pull in the
        // next line.
        if (e > s && text[e - 1] == '\n') e -= 1 // selection ending at end-of-line ≠ that line

        val ls = lineStart(text, s)
        val le = lineEnd(text, e)
        val lines = text.substring(ls, le).split('\n')

        // Existing markers of the same family are stripped before applying.
        val family = when (kind) {
            MdLine.H1, MdLine.H2, MdLine.H3 -> heading
            MdLine.Bullet, MdLine.Numbered, MdLine.Task -> listItem
            MdLine.Quote -> quote
        }

        fun has(bare: String): Boolean = when (kind) {
            MdLine.H1 -> bare.startsWith("# ")
            MdLine.H2 -> bare.startsWith("## ")
            MdLine.H3 -> bare.startsWith("### ")
            MdLine.Bullet -> bullet.containsMatchIn(bare)
            MdLine.Numbered -> numbered.containsMatchIn(bare)
            MdLine.Task -> task.containsMatchIn(bare)
            MdLine.Quote -> bare.startsWith(">")
        }

        val multi = lines.size > 1
        // In a multi-line span, blank lines are neither checked nor rewritten. A single blank line
        // is still eligible and gets the marker.
        val eligible = lines.filter { !multi || it.isNotBlank() }
        val remove = eligible.isNotEmpty() && eligible.all { has(it.trimStart(' ', '\t')) }

        var n = 0
        val changed = lines.map { line ->
            if (multi && line.isBlank()) return@map line
            val indent = line.takeWhile { it == ' ' || it == '\t' }
            // The family regexes are anchored, so only a leading marker after the indent is
            // stripped. That makes H1→H2 or Bullet→Numbered replace the marker instead of
            // stacking.
            val rest = line.substring(indent.length).replaceFirst(family, "")
            // n counts only rewritten lines: "a", "", "b" become "1. a", "", "2. b".
            val pre = if (remove) "" else prefix(kind, ++n)
            indent + pre + rest
        }
        val block = changed.joinToString("\n")
        val t = text.substring(0, ls) + block + text.substring(le)

        // Keep the caret's position inside its line adjusted for the prefix
        // length change on a single-line edit; anything else selects the block.
        return if (!multi && s == max(start, end)) {
            val delta = changed[0].length - lines[0].length
            MdEdit(t, (s + delta).coerceIn(ls, ls + block.length))
        } else {
            MdEdit(t, ls, ls + block.length)
        }
    }

    /**
     * `[text](url)`. A collapsed caret inserts an empty link with the caret
     * inside `[]` ready to type. A selection becomes the link text when it is
     * not itself a URL (`https://` is selected to type the target); when it
     * IS a URL the selection becomes the target and the caret lands in `[]`.
     */
    fun link(text: String, start: Int, end: Int): MdEdit {
        val s = min(start, end)
        val e = max(start, end)
        val sel = text.substring(s, e)
        val before = text.substring(0, s)
        val after = text.substring(e)
        return when {
            sel.isEmpty() -> MdEdit(before + "[](https://)" + after, s + 1)
            sel.startsWith("http://") || sel.startsWith("https://") ->
                MdEdit(before + "[](" + sel + ")" + after, s + 1)
            else -> {
                // "[" + sel + "](" precede the placeholder.
                val url = s + sel.length + 3
                MdEdit(before + "[" + sel + "](https://)" + after, url, url + "https://".length)
            }
        }
    }

    /**
     * Code: inline backticks for a selection within one non-blank line,
     * a fenced block for a multi-line selection or a caret on a blank line.
     */
    fun code(text: String, start: Int, end: Int): MdEdit {
        val s = min(start, end)
        val e = max(start, end)
        val ls = lineStart(text, s)
        // A selection ending right after a newline stops at that line, not the next one.
        val le = lineEnd(text, if (e > s && text[e - 1] == '\n') e - 1 else e)
        val sel = text.substring(s, e)
        val multiline = sel.contains('\n')
        // This checks the whole touched lines, not just the selection. A caret on a non-blank line
        // goes to backtick word wrapping.
        val blankLine = text.substring(ls, le).isBlank()
        if (!multiline && !blankLine) return toggleWrap(text, s, e, "`")

        val inner = text.substring(ls, le)
        // The fence wraps whole lines, so partial selections grow to their lines. The +4 skips
        // "```\n".
        val t = text.substring(0, ls) + "```\n" + inner + "\n```" + text.substring(le)
        // The wrapped lines are selected inside the fence.
        return MdEdit(t, ls + 4, ls + 4 + inner.length)
    }

    /** Horizontal rule `---` on its own block, caret on the line after it. */
    fun rule(text: String, cursor: Int): MdEdit {
        val c = cursor.coerceIn(0, text.length)
        val head = text.substring(0, c)
        val lead = when {
            // This guarantees a blank line before the rule unless it starts the text or one
            // already exists.
            c == 0 || head.endsWith("\n\n") -> ""
            head.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        // If a newline already follows, one more is enough for a blank line after the rule.
        val tail = if (text.startsWith("\n", c)) "\n" else "\n\n"
        val inserted = "$lead---$tail"
        return MdEdit(head + inserted + text.substring(c), c + inserted.length)
    }

    // --- Ink references: each dessin is one line `![dessin](ink:<id>)`. ---

    fun inkRef(id: String): String = "![dessin](ink:$id)"

    fun inkIdOf(line: String): String? = inkLine.find(line)?.groupValues?.get(1)

    // --- File references: one line `![](file:<id>)` each. ---

    fun fileRef(id: String): String = "![](file:$id)"

    fun fileIdOf(line: String): String? = fileLine.find(line)?.groupValues?.get(1)

    /** Drop every line referencing [id]. */
    fun removeFile(text: String, id: String): String =
        text.split('\n').filterNot { fileIdOf(it) == id }.joinToString("\n")

    /** Insert [line] at the cursor as its own block, caret after it. */
    fun block(text: String, cursor: Int, line: String): MdEdit {
        val c = cursor.coerceIn(0, text.length)
        val head = text.substring(0, c)
        val lead = if (c != 0 && !head.endsWith("\n")) "\n" else ""
        // When a newline already follows, the caret ends up on it, at the end of the inserted
        // line.
        val tail = if (text.startsWith("\n", c)) "" else "\n"
        val inserted = "$lead$line$tail"
        return MdEdit(head + inserted + text.substring(c), c + inserted.length)
    }

    /** Insert/replace a dessin reference next to the line referencing [id].
     *  [replace] swaps the existing reference's line; otherwise the new
     *  reference is inserted on its own line after it. No existing
     *  reference: append at the end. */
    fun besideInk(text: String, id: String, inserted: String, replace: Boolean): String {
        val lines = text.split('\n').toMutableList()
        val at = lines.indexOfFirst { inkIdOf(it) == id }
        // Trailing newlines are trimmed first so exactly one newline separates the appended
        // reference.
        if (at < 0) return if (text.isEmpty()) inserted else text.trimEnd('\n') + "\n$inserted"
        // Only the first line referencing id is used.
        if (replace) lines[at] = inserted else lines.add(at + 1, inserted)
        return lines.joinToString("\n")
    }

    /** Drop every line referencing [id]. */
    fun removeInk(text: String, id: String): String =
        text.split('\n').filterNot { inkIdOf(it) == id }.joinToString("\n")

    /**
     * Newline pressed at [cursor] right after a list item / blockquote line:
     * continue the list (incrementing ordered numbers, fresh unchecked task
     * boxes, same `>`), or — if that item was empty — end the list by clearing
     * its marker. Returns null when plain Enter should apply.
     */
    fun continueList(text: String, cursor: Int): MdEdit? {
        // This fires only when the character just before the cursor is the newline that was just
        // typed.
        if (cursor <= 0 || cursor > text.length || text[cursor - 1] != '\n') return null
        // Passing the newline's own index returns the start of the line it ends.
        val prevStart = lineStart(text, cursor - 1)
        val prev = text.substring(prevStart, cursor - 1)
        val m = continuable.find(prev) ?: return null
        val indent = m.groupValues[1]
        val marker = m.groupValues[2]
        val num = m.groupValues[3]     // ordered digits, "" otherwise
        val delim = m.groupValues[4]   // "." or ")"
        val content = m.groupValues[5]

        if (content.isBlank()) {
            // Empty item terminates the list.
            val t = text.substring(0, prevStart) + text.substring(cursor - 1)
            // The marker line is emptied but the typed newline stays, so the caret lands just
            // after it.
            return MdEdit(t, prevStart + 1)
        }
        val next = when {
            // The delimiter is kept: "3) x" continues as "4) ".
            num.isNotEmpty() -> "${num.toLong() + 1}$delim "
            // The bullet character is kept, but the box always restarts unchecked.
            task.containsMatchIn(marker) -> "${marker[0]} [ ] "
            // A ">" with no space still continues as "> ".
            marker.startsWith(">") -> "> "
            else -> marker
        }
        val insert = indent + next
        return MdEdit(text.substring(0, cursor) + insert + text.substring(cursor), cursor + insert.length)
    }

    /**
     * Flip the `[ ]`/`[x]` whose marker begins at [offset]. Anything else at
     * that offset is left untouched.
     */
    fun toggleTaskAt(text: String, offset: Int): String {
        if (offset < 0 || offset + 3 > text.length) return text
        // Both cases of the check mark clear the box; checking always writes lowercase "x".
        return when (text.substring(offset, offset + 3)) {
            "[ ]" -> text.replaceRange(offset, offset + 3, "[x]")
            "[X]", "[x]" -> text.replaceRange(offset, offset + 3, "[ ]")
            else -> text
        }
    }

    // --- Plain projection: rendered words without `#`/`**`/fence
    //     ceremony. Lossy by design. ---

    fun plain(text: String): String {
        var t = text
        // Line-start markers go first, while lines still exist; the whitespace collapse later
        // joins them.
        t = t.replace(Regex("^[ \\t]*(?:#{1,6} |>+ ?|[-*+] \\[[ xX]\\] |[-*+] |\\d+[.)] )", RegexOption.MULTILINE), "")
        // Images must go before links, or the link pattern would leave "!alt" behind.
        t = t.replace(Regex("!\\[[^\\]]*\\]\\([^)]*\\)"), "")               // images
        t = t.replace(Regex("\\[([^\\]]*)\\]\\([^)]*\\)"), "$1")            // links keep their text
        t = t.replace(Regex("\\[\\[([^\\[\\]\\n]+)\\]\\]"), "$1")           // wiki links keep the title
        // Fence lines are dropped whole, before backticks are stripped, so a fence language tag
        // does not survive as a word.
        t = t.replace(Regex("^(?:```.*|---+)$", RegexOption.MULTILINE), "")
        // This also drops underscores inside words.
        t = t.replace(Regex("[*_~`]+|=="), "")                              // emphasis/highlight/code marks
        t = t.replace(Regex("\\s+"), " ")
        return t.trim()
    }

    // --- Internals ------------------------------------------------------

    private val heading = Regex("^#{1,6} ")
    private val listItem = Regex("^(?:[-*+] \\[[ xX]\\] |[-*+] |\\d+[.)] )")
    private val quote = Regex("^> ?")
    private val task = Regex("^[-*+] \\[[ xX]\\] ")
    /**
     * The lookahead keeps task items from counting as plain bullets, so Bullet on a task line
     * replaces its marker.
     */
    private val bullet = Regex("^[-*+] (?!\\[[ xX]\\] )")
    private val numbered = Regex("^\\d+[.)] ")
    // indent, full marker, ordered digits ("" unless ordered), delimiter, content
    private val continuable = Regex("^([ \\t]*)([-*+] \\[[ xX]\\] |[-*+] |(\\d+)([.)]) |> ?)(.*)$")

    // Whole-line `![dessin](ink:ID)` reference.
    private val inkLine = Regex("^!\\[[^\\]]*\\]\\(ink:([A-Za-z0-9_-]+)\\)\\s*$")
    // Whole-line `![\u2026](file:ID)` reference.
    private val fileLine = Regex("^!\\[[^\\]]*\\]\\(file:([A-Za-z0-9_-]+)\\)\\s*$")

    private fun prefix(kind: MdLine, n: Int): String = when (kind) {
        MdLine.H1 -> "# "
        MdLine.H2 -> "## "
        MdLine.H3 -> "### "
        MdLine.Bullet -> "- "
        MdLine.Numbered -> "$n. "
        MdLine.Task -> "- [ ] "
        MdLine.Quote -> "> "
    }

    /** Index of the first character of the line containing [at]. */
    private fun lineStart(text: String, at: Int): Int =
        text.lastIndexOf('\n', max(at - 1, -1)) + 1

    /** Index of the newline ending the line containing [at] (or text end). */
    private fun lineEnd(text: String, at: Int): Int {
        val i = text.indexOf('\n', at)
        return if (i < 0) text.length else i
    }

    /**
     * Apostrophes and hyphens keep "don't" or "e-mail" as one word.
     */
    private fun isWord(c: Char) = c.isLetterOrDigit() || c == '\'' || c == '\u2019' || c == '-'

    private fun wordAround(text: String, at: Int): Pair<Int, Int> {
        var a = at
        var b = at
        while (a > 0 && isWord(text[a - 1])) a--
        while (b < text.length && isWord(text[b])) b++
        return a to b
    }

    /** Non-blank, newline-free [start,end) spans inside [s,e). */
    private fun segments(text: String, s: Int, e: Int): List<Pair<Int, Int>> {
        val acc = mutableListOf<Pair<Int, Int>>()
        var a = s
        // Using <= lets a selection ending exactly at text end or a newline still yield its last
        // line.
        while (a <= e) {
            val nlAt = text.indexOf('\n', a)
            val nl = if (nlAt < 0 || nlAt > e) e else nlAt
            var x = a
            var y = nl
            // Whitespace is trimmed so the markers sit directly against the text.
            while (x < y && text[x].isWhitespace()) x++
            while (y > x && text[y - 1].isWhitespace()) y--
            if (x < y) acc += x to y
            a = nl + 1
        }
        return acc
    }
}
