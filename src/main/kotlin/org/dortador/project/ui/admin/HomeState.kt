package org.dortador.project.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.dortador.project.server.HomeExtras

/**
 * Editable landing-page text state. App points are edited one per line; [value] trims the fields
 * and keeps at most four non-empty points.
 */
class HomeState(initial: HomeExtras) {
    var appLead by mutableStateOf(initial.app_lead)
    /**
     * Points are joined one per line so a single text field can edit them. value() splits them
     * back.
     */
    var appPoints by mutableStateOf(initial.app_points.joinToString("\n"))
    var ctaTitle by mutableStateOf(initial.cta_title)
    var ctaBody by mutableStateOf(initial.cta_body)
    var ctaButton by mutableStateOf(initial.cta_button)

    /**
     * For example, "a\n\n b " gives ["a", "b"]. Blank lines drop out, and points after the fourth
     * are lost.
     */
    fun value() = HomeExtras(
        app_lead = appLead.trim(),
        app_points = appPoints.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(4),
        cta_title = ctaTitle.trim(),
        cta_body = ctaBody.trim(),
        cta_button = ctaButton.trim()
    )
}
