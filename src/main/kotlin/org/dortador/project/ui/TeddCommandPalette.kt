/*
 * A Compose command palette: a dimmed full-screen veil holds a card with a search field, a
 * grouped, scrollable list of matching commands and a footer of key hints. Each change to the
 * query goes through matchCommands, which folds accents and filters by words. The result is capped
 * at 40 rows, and the highlighted index `active` is clamped to that list. Keys are caught in
 * preview on the veil: arrows move `active` with wrap-around, Enter runs the highlighted command,
 * and Escape or a click outside the card dismisses. Running a command, by key or by click, calls
 * onDismiss before the command's action.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Groupe réservé aux résultats de recherche : jamais affiché quand la requête est vide. */
const val SEARCH_GROUP = "Résultats"

/**
 * Une commande de la palette : [title] dans le groupe [section], icône teintée de [tone],
 * raccourci [shortcut] et étiquette [badge] à droite ; [onRun] l'exécute.
 */
class TeddCommand(
    val title: String,
    val section: String,
    val icon: String,
    val tone: Color? = null,
    val shortcut: String? = null,
    val badge: String? = null,
    val onRun: () -> Unit,
) {
    /**
     * These read-only aliases return the constructor fields unchanged, and the palette reads
     * commands only through them and run().
     */
    val label: String get() = title
    val group: String get() = section
    val iconColor: Color? get() = tone
    val kbd: String? get() = shortcut
    val hint: String? get() = badge
    fun run() = onRun()
}

/** Retire les accents courants pour comparer "ecole" à "école". */
private fun folded(text: String): String {
    // Lowercasing first turns capitals such as "É" into "é" before the replacements. Only the
    // listed vowels and "ç" are folded, so "École" becomes "ecole" while other marked letters stay
    // as they are.
    return text.lowercase()
        .replace(Regex("[àâä]"), "a")
        .replace(Regex("[éèêë]"), "e")
        .replace(Regex("[îï]"), "i")
        .replace(Regex("[ôö]"), "o")
        .replace(Regex("[ùûü]"), "u")
        .replace("ç", "c")
}

/** Les commandes qui répondent à [query], dans leur ordre. */
internal fun matchCommands(commands: List<TeddCommand>, query: String): List<TeddCommand> {
    val normalized = folded(query)
    // Splitting on single spaces leaves empty pieces for repeated spaces, and the blank filter
    // drops them. A query of "" or "   " therefore yields no words and takes the empty-query
    // branch.
    val words = normalized.split(' ').filter { it.isNotBlank() }
    // Sans requête, on ne montre jamais le groupe réservé aux résultats de recherche.
    val list = if (words.isEmpty()) {
        // With an empty query, every command is kept in input order except those whose group is
        // SEARCH_GROUP.
        commands.filter { it.group != SEARCH_GROUP }
    } else {
        // Every word must occur as a substring of the folded label plus hint, in any order. For
        // example, "doc ouv" matches "Ouvrir le document". The section is not searched, and
        // SEARCH_GROUP commands pass here like any other.
        commands.filter { command ->
            val hay = folded(command.label + " " + (command.hint ?: ""))
            words.all { hay.contains(it) }
        }
    }
    return list
}

/** Palette de commandes. Modale sur voile sombre, centrée haut, recherche + groupes. */
@Composable
fun TeddCommandPalette(
    visible: Boolean,
    onDismiss: () -> Unit,
    commands: List<TeddCommand>,
    placeholder: String = "Chercher ou lancer une commande…"
) {
    if (!visible) return
    var query by remember { mutableStateOf("") }
    var active by remember { mutableIntStateOf(0) }

    // remember recomputes matches only when query or commands change. take(40) runs after that, so
    // no more than 40 rows are ever listed or navigated.
    val matches = remember(query, commands) { matchCommands(commands, query) }.take(40)

    // Runs during composition whenever the list shrinks under the highlight. For example, with
    // active = 4 and a new query leaving 2 matches, active becomes 1. With 0 matches it becomes 0,
    // which getOrNull then treats as no command.
    if (active >= matches.size) active = (matches.size - 1).coerceAtLeast(0)

    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Keyed on Unit, so focus is requested once when this block first composes, letting typing go
    // straight into the search field.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Voile plein écran : clic à l'extérieur ferme.
    val scrim = remember { MutableInteractionSource() }
    // The veil is an ancestor of the text field, so its onPreviewKeyEvent sees keys before the
    // field does. A click on the veil dismisses without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(interactionSource = scrim, indication = null, onClick = onDismiss)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled, so one press moves one step. Returning true consumes
                // the key, which keeps arrows and Enter away from the text field; other keys
                // return false and reach the field.
                when (event.key) {
                    Key.Escape -> { onDismiss(); true }
                    // Wraps past the end: with 3 matches, active 2 goes to (2 + 1) % 3 = 0.
                    Key.DirectionDown -> { if (matches.isNotEmpty()) active = (active + 1) % matches.size; true }
                    // Adding size before the modulo keeps the result non-negative: with 3 matches,
                    // active 0 goes to (0 - 1 + 3) % 3 = 2.
                    Key.DirectionUp -> { if (matches.isNotEmpty()) active = (active - 1 + matches.size) % matches.size; true }
                    // With no match at `active`, Enter does nothing but is still consumed.
                    Key.Enter, Key.NumPadEnter -> { matches.getOrNull(active)?.let { runCommand(onDismiss, it) }; true }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopCenter
    ) {
        val shape = RoundedCornerShape(TeddTokens.rLg)
        val cardScrim = remember { MutableInteractionSource() }
        // The card is 560dp wide and sits 96dp below the top of the veil. It is clipped and
        // bordered with the same rounded shape.
        Column(
            modifier = Modifier
                .padding(top = 96.dp)
                .width(560.dp)
                .teddOverlayShadow(shape)
                .clip(shape)
                .background(TeddTokens.surfaceOverlay)
                .border(1.dp, TeddTokens.line, shape)
                // Avale le clic sur la carte pour qu'il ne ferme pas la palette.
                .clickable(interactionSource = cardScrim, indication = null) {}
        ) {
            // Champ de recherche.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = TeddSpace.s5),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)
            ) {
                TeddIcon(name = "search", size = 20.dp, color = TeddTokens.inkMuted)
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shares the Box with the field and is drawn underneath it
                    // only while query is empty.
                    if (query.isEmpty()) {
                        Text(placeholder, color = TeddTokens.inkSubtle, maxLines = 1, style = TeddType.bodyLg)
                    }
                    // Each edit also resets active to 0, so a new query always highlights its
                    // first match.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it; active = 0 },
                        singleLine = true,
                        textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink),
                        cursorBrush = SolidColor(TeddTokens.ink),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                    )
                }
                TeddKbd("Échap")
            }

            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))

            // The empty-state message quotes the raw query, not its folded form.
            if (matches.isEmpty()) {
                Text(
                    text = "Aucun résultat pour « $query ». Essaie un autre mot.",
                    color = TeddTokens.inkMuted,
                    style = TeddType.body,
                    modifier = Modifier.padding(TeddSpace.s5)
                )
            } else {
                // Re-runs whenever active changes and scrolls the highlighted row into view. Group
                // headers live inside items, so the item index equals the match index.
                LaunchedEffect(active) { listState.animateScrollToItem(active.coerceAtLeast(0)) }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.heightIn(max = 360.dp).padding(TeddSpace.s2)
                ) {
                    // A header is drawn at each change of group between neighbours, so input order
                    // decides the grouping. A group split by another group gets a second header.
                    matches.forEachIndexed { index, command ->
                        val groupBreak = index == 0 || matches[index - 1].group != command.group
                        // Items are keyed by position, not by command, so the same key can refer
                        // to a different command after the query changes.
                        item(key = index) {
                            Column {
                                if (groupBreak) {
                                    Text(
                                        text = command.group.uppercase(),
                                        color = TeddTokens.inkMuted,
                                        style = TeddType.overline,
                                        modifier = Modifier.padding(start = TeddSpace.s3, top = TeddSpace.s3, bottom = 6.dp)
                                    )
                                }
                                // The row fill is limeSoft for the active index and transparent
                                // otherwise. A click runs the command through the same runCommand
                                // path as Enter.
                                val row = Modifier
                                    .fillMaxWidth()
                                    .teddClickable(
                                        fill = if (index == active) TeddTokens.limeSoft else Color.Transparent,
                                        hover = TeddTokens.limeSoft,
                                        onClick = { runCommand(onDismiss, command) }
                                    )
                                    .height(44.dp)
                                    .padding(horizontal = TeddSpace.s3)
                                Row(
                                    modifier = row,
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)
                                ) {
                                    TeddIcon(
                                        name = command.icon,
                                        size = 18.dp,
                                        color = command.iconColor ?: TeddTokens.inkMuted
                                    )
                                    // Libellé légèrement plus petit que le corps.
                                    val labelStyle = TeddType.label.copy(fontSize = TeddType.body.fontSize * 14 / 15)
                                    Text(
                                        text = command.label,
                                        color = TeddTokens.ink,
                                        style = labelStyle,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Hint and shortcut are drawn only when non-null, hint first,
                                    // after the label that takes the remaining width.
                                    command.hint?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.caption) }
                                    command.kbd?.let { TeddKbd(it) }
                                }
                            }
                        }
                    }
                }
            }

            // Pied avec indices de navigation.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TeddTokens.surfaceSunken)
                    .padding(horizontal = TeddSpace.s5, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4)
            ) {
                // The footer hints are fixed text and do not change with the matches or the focus.
                FootHint("↑↓", "se déplacer")
                FootHint("Entrée", "lancer")
                FootHint("Échap", "fermer")
            }
        }
    }
}

/** Petit indice de pied : touche + libellé. */
@Composable
private fun FootHint(key: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TeddKbd(key)
        Text(label, color = TeddTokens.inkMuted, style = TeddType.caption)
    }
}

/**
 * Shared by Enter and row clicks: onDismiss is called before the command runs.
 */
private fun runCommand(onDismiss: () -> Unit, command: TeddCommand) {
    onDismiss()
    command.run()
}
