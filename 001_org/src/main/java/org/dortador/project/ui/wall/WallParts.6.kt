package org.dortador.project.ui.wall

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.sp
import com.valriza.db.Wall_card
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Private helpers and lambda bodies of the wall screen:
// the quote card, the text and kind state accessors, and the composable
// content slots for the composer and the search field.

// ─────────────────────────────────────────────────────────────────────────────
// Citation du jour
// ─────────────────────────────────────────────────────────────────────────────

// Clé de contenu de l'animation : une carte par identifiant.
private fun quoteContentKey(card: Wall_card?): Any? = card?.id

@Composable
private fun AnimatedContentScope.QuoteOfDayCard(shown: Wall_card?, compact: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no card to show, an invitation takes the quote's place.
        if (shown == null) {
            Text(
                text = "Pose ta première citation : elle s'affichera ici, une différente chaque jour.",
                color = TeddTokens.inkMuted,
                style = TeddType.bodyLg,
            )
        } else {
            // Les citations longues et l'affichage compact prennent une taille plus petite.
            val big = !compact && shown.body.length <= 160
            // Big type needs both a non-compact layout and a body of at most 160 characters. A
            // 160-character body gets 32sp, while 161 characters gets 22sp.
            Text(
                text = "« ${shown.body} »",
                color = TeddTokens.ink,
                style = if (big) {
                    TeddType.quote.copy(fontSize = 32.sp, lineHeight = 40.sp)
                } else {
                    TeddType.quote.copy(fontSize = 22.sp, lineHeight = 30.sp)
                },
            )
            // A null, empty or whitespace-only author shows no attribution line.
            shown.author?.takeIf { it.isNotBlank() }?.let { author ->
                Text("— $author", color = TeddTokens.inkMuted, style = TeddType.bodyStrong)
            }
        }
    }
}

private var MutableState<Offset>.center: Offset get() = value; set(v) { value = v }

private var MutableState<String>.text: String get() = value; set(v) { value = v }

private var MutableState<String>.kind: String get() = value; set(v) { value = v }

private val State<Boolean>.focused: Boolean get() = value

/**
 * Blank drafts are ignored. The text is trimmed before parsing and cleared only after onCreate
 * returns, so if onCreate throws, the draft is kept.
 */
private fun MutableState<String>.submitDraft(onCreate: (WallDraft) -> Unit, kind: MutableState<String>) {
    if (text.isBlank()) return
    onCreate(WallDraft.parse(text.trim(), kind.kind))
    text = ""
}

// Action clavier du champ de saisie : envoie le brouillon.
private fun KeyboardActionScope.submitOnAction(submit: () -> Unit) {
    submit()
}

private fun MutableState<String>.updateText(value: String) {
    text = value
}

@Composable
private fun MutableState<String>.wallPlaceholderContent(kind: MutableState<String>, content: @Composable () -> Unit) {
    if (text.isEmpty()) {
        Text(
            // Le texte d'aide dépend du type choisi.
            text = if (kind.kind == "quote") "Une citation — son auteur" else "Une idée… ou une citation — son auteur",
            color = TeddTokens.inkSubtle,
            style = TeddType.bodyLg,
            maxLines = 1,
        )
    }
    // The field content is always composed, even under the placeholder, so the input stays present
    // while empty.
    content()
}

@Composable
private fun searchFieldContent(query: String, placeholder: String, content: @Composable () -> Unit) {
    if (query.isEmpty()) {
        Text(
            text = placeholder,
            color = TeddTokens.inkSubtle,
            style = TeddType.body,
            maxLines = 1,
        )
    }
    // Same rule as the wall field: the placeholder shows only while the query is empty, and the
    // content is always drawn.
    content()
}
