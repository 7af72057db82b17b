package org.dortador.project.ui

import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

/** Span d'une carte, exposé au layout parent via le ParentData. */
internal class BentoSpan(val span: Int) : ParentDataModifier {
    /**
     * Returns itself and discards whatever parent data it receives.
     */
    override fun Density.modifyParentData(parentData: Any?) = this@BentoSpan
}
