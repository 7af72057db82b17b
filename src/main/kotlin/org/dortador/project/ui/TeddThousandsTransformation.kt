package org.dortador.project.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Rend les saisies numériques de milliers à lire : les chiffres s'affichent
 * groupés par trois. Représentation uniquement — le `TextField` garde ses
 * chiffres nus, la `OffsetMapping` recale le curseur autour des séparateurs
 * insérés. Au-delà de ce que `toLongOrNull` accepte, on affiche le texte nu.
 */
object TeddThousandsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Three or fewer characters need no separator. Any non-digit, such as a minus sign, leaves
        // the text and caret unchanged.
        if (raw.length <= 3 || !raw.all { it.isDigit() }) return TransformedText(text, OffsetMapping.Identity)
        // Digits past Long.MAX_VALUE fail to parse and are shown bare rather than rounded or
        // truncated.
        raw.toLongOrNull() ?: return TransformedText(text, OffsetMapping.Identity)
        val formatted = raw.reversed().chunked(3).joinToString("\u00A0").reversed()
        val head = raw.length % 3 // longueur du premier groupe (0 = groupe complet de 3)

        // Counts the separators before raw offset i. For "1234567", head is 1, so offset 2 gives
        // (2-1+2)/3 = 1 and offset 7 gives 8/3 = 2. For "123456", head is 0, so offset 3 gives 0
        // and offset 4 gives 1.
        fun spacesBefore(i: Int): Int = when {
            i <= head -> 0
            head == 0 -> (i - head + 2) / 3 - 1 // premier groupe complet : pas de séparateur en tête
            else -> (i - head + 2) / 3
        }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                offset + spacesBefore(offset.coerceIn(0, raw.length))
            override fun transformedToOriginal(offset: Int): Int {
                // Subtracts every non-digit before the caret, so a caret just after a separator
                // maps to the digit that follows it.
                val o = offset.coerceIn(0, formatted.length)
                return o - formatted.substring(0, o).count { !it.isDigit() }
            }
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }
}

/** Digits of [value] grouped by three with a no-break space: 1234567 gives "1 234 567". */
internal fun formatThousands(value: Long): String =
    value.toString().reversed().chunked(3).joinToString("\u00A0").reversed()
