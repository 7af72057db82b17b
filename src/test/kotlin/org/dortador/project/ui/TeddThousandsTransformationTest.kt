/*
 * Checks TeddThousandsTransformation, which splits the digits into groups of three with no-break
 * spaces and maps caret offsets between the typed and the shown text.
 */
package org.dortador.project.ui

import androidx.compose.ui.text.AnnotatedString
import kotlin.test.Test
import kotlin.test.assertEquals

/** Amount fields show digits grouped by three while the caret still lands on the typed digit. */
class TeddThousandsTransformationTest {
    @Test
    fun groupsDigitsAndMapsTheCaret() {
        val out = TeddThousandsTransformation.filter(AnnotatedString("1234567"))
        assertEquals("1\u00A0234\u00A0567", out.text.text)
        // Original offset 2, after "12", becomes 3 in "1 234 567", because one separator comes
        // before it.
        assertEquals(3, out.offsetMapping.originalToTransformed(2))
        assertEquals(2, out.offsetMapping.transformedToOriginal(3))
        // The end of the seven digits maps to 9, the shown length with its two separators.
        assertEquals(9, out.offsetMapping.originalToTransformed(7))
    }

    @Test
    fun leadingZerosKeepTheCaretInsideTheText() {
        // Leading zeros are grouped like any other digit, giving "0 001 234".
        val out = TeddThousandsTransformation.filter(AnnotatedString("0001234"))
        assertEquals("0\u00A0001\u00A0234", out.text.text)
        // The original end, 7, maps to the shown length, 9, so the caret stays at the end of the
        // text.
        assertEquals(out.text.text.length, out.offsetMapping.originalToTransformed(7))
    }
}
