package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.settings.localOpenSettings

// ───────────────────────── Components ─────────────────────────

/** Discreet inline notice: a polite status line, with undo / settings actions when they apply. */
@Composable
private fun NoticeBar(model: AssistantModel) {
    // With no notice the whole bar, including undo, is not rendered.
    val notice = model.notice ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(notice, Modifier.weight(1f), style = TeddType.body, color = TeddTokens.ink)
        if (model.undoable != null) {
            TeddButton("Annuler", model::undo, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "undo")
        }
        val openSettings = localOpenSettings.current
        // Shown only when the composition provides a settings opener and the notice text is one
        // that points there.
        if (openSettings != null && AssistantTexts.sendsToSettings(notice)) {
            TeddButton(
                "Réglages",
                { model.notice = null; openSettings() },
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
                icon = "settings",
            )
        }
        // Closing clears undoable as well as the notice, so a later notice does not show a stale
        // "Annuler".
        Text(
            "Fermer",
            Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { model.notice = null; model.undoable = null },
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
    }
}

// ───────────────────────── Formatting ─────────────────────────

private fun day(ms: Long?): String? {
    ms ?: return null
    // Integer division truncates epoch milliseconds to whole days: 172_800_000 gives 2. Negative
    // values truncate toward zero, so -1 gives day 0.
    val days = (ms / 86_400_000L).toInt()
    return TeddDates.formatShort(TeddDates.isoFromDays(days), dayOnly = false)
}
