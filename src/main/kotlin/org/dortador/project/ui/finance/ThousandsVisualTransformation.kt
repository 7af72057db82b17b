package org.dortador.project.ui.finance

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Formate un nombre avec un espace tous les 3 chiffres à gauche (style français : 5 000 000, 1 234,56).
 *
 * Points clés :
 *  - Recalcule l'affichage à chaque changement de texte brut.
 *  - Gère le curseur correctement (sans erreurs d'index out of bounds).
 *  - Ne regroupe pas la partie située après le séparateur décimal.
 */
class ThousandsVisualTransformation(
    private val decimalSeparators: Set<Char> = setOf('.', ',')
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Empty input uses the identity mapping, so offset 0 maps to 0 both ways.
        if (raw.isEmpty()) return TransformedText(AnnotatedString(""), OffsetMapping.Identity)

        // Localiser un éventuel séparateur décimal
        val sepIdx = raw.indexOfFirst { it in decimalSeparators }
        val intPart = if (sepIdx == -1) raw else raw.substring(0, sepIdx)
        val tail = if (sepIdx == -1) "" else raw.substring(sepIdx)     // "", ".", "," ou ".xx"

        // Regroupe les chiffres de la partie entière par paquets de 3 depuis la droite
        val formattedInt = when {
            intPart.length <= 3 -> intPart
            else -> intPart.reversed().chunked(3).joinToString(" ").reversed()
        }

        val formatted = formattedInt + tail

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val n = offset.coerceIn(0, raw.length)

                return if (n <= intPart.length) {
                    // Nombre d'espaces insérés dans la partie entière avant 'n'
                    var spaces = 0
                    // A space sits before raw index i when len-i is a multiple of 3; for
                    // "1234567", n=5 counts i=1 and i=4, giving 7.
                    for (i in 1..minOf(n, intPart.length - 1)) {
                        if ((intPart.length - i) % 3 == 0) spaces++
                    }
                    n + spaces
                } else {
                    // Au-delà de la partie entière : tous ses espaces sont avant le curseur
                    val totalIntSpaces = if (intPart.length > 1) (intPart.length - 1) / 3 else 0
                    n + totalIntSpaces
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                val n = offset.coerceIn(0, formatted.length)
                // On enlève tous les espaces jusqu'à 'n'
                var count = 0
                // Skipping spaces undoes the grouping: in "1 234", offset 3 maps back to 2.
                for (i in 0 until n) if (formatted[i] != ' ') count++
                return count
            }
        }

        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
