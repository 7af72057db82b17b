/*
 * Wraps an AdminModel as a no-argument function whose each call runs fillExamples.
 */
package org.dortador.project.ui.admin

internal class FillExamplesRef(private val model: AdminModel) : () -> Unit {
    override fun invoke() = model.fillExamples()
}
