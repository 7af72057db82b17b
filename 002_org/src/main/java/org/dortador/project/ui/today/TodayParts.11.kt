package org.dortador.project.ui.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import org.dortador.project.ui.TeddInkBlock

// Shows the recommended task card, or an empty state when there is no recommendation.
@Composable
fun TodayRecommendation(
    reco: Recommendation?,
    onStart: () -> Unit,
    onAlternate: () -> Unit,
    modifier: Modifier = Modifier,
    /** When set, the eyebrow shows this label instead of the minutes and context
     *  from the recommendation. */
    coreLabel: String? = null,
) {
    // No content lambda here, so the empty state never shows the start or alternate buttons.
    if (reco == null) {
        TeddInkBlock(
            modifier = modifier,
            eyebrow = "Rien d'urgent",
            title = "Rien ne t'attend aujourd'hui.",
            subtitle = "Profite pour avancer sur le profond, ou capture ce qui te vient.",
        )
        return
    }
    // Example: 25 minutes and context "maison" give "Recommandé · 25 min · maison"; a non-null
    // coreLabel replaces both. A null or blank due_date gives no subtitle, so fmtDueShort only
    // gets non-blank dates.
    TeddInkBlock(
        modifier = modifier,
        eyebrow = if (coreLabel != null) "Recommandé · $coreLabel"
        else "Recommandé · " + reco.minutes + " min · " + reco.context,
        title = reco.task.title,
        subtitle = if (reco.task.due_date.isNullOrBlank()) null
        else "Échéance " + fmtDueShort(reco.task.due_date),
    ) {
        TodayRecommendationContent(onStart, onAlternate)
    }
}

/**
 * Needs a ColumnScope receiver, so it only runs inside a column slot like TeddInkBlock's content.
 */
@Composable
private fun ColumnScope.TodayRecommendationContent(onStart: () -> Unit, onAlternate: () -> Unit) {
    TeddPrimaryButton(
        text = stringResource(Res.string.today_start),
        onClick = onStart,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    TeddSecondaryButton(
        text = "Une autre tâche →",
        onClick = onAlternate,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    Text(
        stringResource(Res.string.today_recommend_hint),
        style = TeddTypography.caption,
        color = LocalTeddColors.current.fgSecondary.copy(alpha = 0.62f),
    )
}
