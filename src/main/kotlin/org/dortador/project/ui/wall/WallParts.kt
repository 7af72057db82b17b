/*
 * Compose building blocks for a wall of cards: tiles for individual cards, a daily-quote banner, a
 * composer for new drafts, a pill toggle and a search field. WallTile and QuoteOfDay record their
 * own center in window coordinates after each layout and hand it to onOpen on a click.
 * WallComposer keeps the draft text and kind in remembered states and sends both through
 * submitDraft, which builds a WallDraft and clears only the text. The search field keeps no text
 * of its own: the caller owns the query and gets every edit through onQuery. wallBodyStyle and
 * QuoteOfDayCard choose text sizes from body length.
 */
package org.dortador.project.ui.wall

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Wall_card
import org.dortador.project.db.repo.Wall
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddSurface

// Picks the text style for a wall card's body,
// choosing among the quote, title and body styles by card kind and text length.
@Composable
fun wallBodyStyle(card: Wall_card): TextStyle {
    // Only the exact kind "quote" takes the quote branches; any other kind, including null-like or
    // misspelled values, is styled as an idea.
    val quote = card.kind == "quote"
    // Length counts UTF-16 chars, so emoji and some accented forms can count as two.
    val length = card.body.length
    // Branches are tried in order, so the quote tests shadow the idea tests. A 100-char quote
    // fails "<= 70" and matches "<= 180", giving title2 at weight 500. A 50-char idea skips all
    // three quote branches and gets bodyLg at weight 520.
    return when {
        quote && length <= 70 -> TeddType.quote.copy(fontSize = 24.sp, lineHeight = 31.sp)
        quote && length <= 180 -> TeddType.title2.copy(fontWeight = FontWeight(500))
        quote -> TeddType.bodyLg
        length <= 70 -> TeddType.bodyLg.copy(fontWeight = FontWeight(520))
        else -> TeddType.body
    }
}

/** A Wall card. Rises and fades in once (a tween after `delayMs`, or a spring when [fresh]).
 *  Hover lifts it 3dp and adds a shadow and a stronger ring. A click reports the card's
 *  center to [onOpen]. */
@Composable
fun WallTile(
    card: Wall_card,
    modifier: Modifier,
    entered: Boolean,
    onEntered: () -> Unit,
    delayMs: Int,
    fresh: Boolean,
    onPin: () -> Unit,
    onOpen: (Offset) -> Unit,
) {
    // Entry: rise + fade once, in tile order.
    val progress = remember { Animatable(if (entered) 1f else 0f) }
    // Keyed on Unit, this runs once each time the tile enters composition. If the tile starts with
    // entered true, progress is already 1 and nothing animates.
    LaunchedEffect(Unit) {
        if (progress.value < 1f) {
            // onEntered fires before the animation starts, so the caller can mark this tile as
            // entered even if the animation is later cancelled.
            onEntered()
            // A damping ratio of 0.5 is underdamped, so a fresh card's progress briefly overshoots
            // 1 before it settles. The spring has no delay, so delayMs only affects the tween used
            // for cards that are not fresh.
            val spec: AnimationSpec<Float> = if (fresh) {
                spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessLow)
            } else {
                tween(durationMillis = 320, delayMillis = delayMs)
            }
            progress.animateTo(1f, spec)
        }
    }

    // One interaction source feeds both hoverable and clickable below, so hovered reflects the
    // same pointer the click uses.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // Hover lift.
    val hoverLift by animateDpAsState(
        if (hovered) (-3).dp else 0.dp, tween(140))
    // 22dp is the distance a tile rises from during its entry, converted once to pixels for the
    // layer's translation.
    val rise = with(LocalDensity.current) { 22.dp.toPx() }
    val liftPx = with(LocalDensity.current) { hoverLift.toPx() }

    // Offset.Zero until the first layout pass. The position callback sits outside graphicsLayer,
    // so the stored center ignores the entry rise, scale and hover lift.
    var center by remember { mutableStateOf(Offset.Zero) }
    val shape = RoundedCornerShape(TeddTokens.rLg)
    val isQuote = card.kind == "quote"
    // The flag is stored as a Long; only exactly 1 counts as pinned.
    val pinned = card.pinned == 1L

    // Modifier order matters here: the shadow is drawn before the surface so it appears beneath
    // it, the ring after the surface so it appears on top, and padding comes last so the click
    // area covers the whole card.
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { center = it.boundsInWindow().center }
            .graphicsLayer {
                // p runs from 0 to 1 and drives alpha, offset and scale together.
                val p = progress.value
                alpha = p
                // At p = 0 the tile sits one rise below its slot; at p = 1 only the hover lift
                // remains, with -3dp while hovered.
                translationY = (1f - p) * rise + liftPx
                // Fresh cards grow from 90% to 100% and others from 96% to 100%. For example, at p
                // = 0.5 a fresh card is at 0.95.
                val s = if (fresh) 0.9f + 0.1f * p else 0.96f + 0.04f * p
                scaleX = s; scaleY = s
                // Scaling about the top center keeps the card's top edge fixed while it grows.
                transformOrigin = TransformOrigin(0.5f, 0f)
            }
            // Shadow only while hovered.
            .then(if (hovered) Modifier.teddCardShadow(shape) else Modifier)
            .teddSurface(shape)
            .then(
                // Stronger ring while hovered.
                if (hovered) Modifier.border(1.dp, TeddTokens.lineStrong, shape) else Modifier
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onOpen(center) },
            )
            .padding(start = TeddSpace.s5, end = TeddSpace.s3, top = TeddSpace.s3, bottom = TeddSpace.s5),
    ) {
        // Header: kind glyph + label (left); pin button while hovered or pinned.
        Row(
            modifier = Modifier.height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A quote shows a guillemet glyph; every other kind shows the spark icon and the fixed
            // label.
            if (isQuote) {
                Text("«", style = TeddType.quote.copy(fontSize = 30.sp, lineHeight = 30.sp),
                    color = TeddTokens.modInbox)
            } else {
                TeddIcon("spark", tint = TeddTokens.laterite, size = 14.dp)
                Text("IDÉE", style = TeddType.overline, color = TeddTokens.laterite,
                    modifier = Modifier.padding(start = 6.dp))
            }
            // The weighted spacer pushes the pin button to the right edge of the header.
            Box(Modifier.weight(1f))
            // An unpinned card shows the pin button only under the pointer; a pinned card always
            // shows it, highlighted.
            if (pinned || hovered) {
                TeddIconButton(onClick = onPin, selected = pinned) {
                    TeddIcon("pin", tint = if (pinned) TeddTokens.laterite else TeddTokens.inkMuted, size = 14.dp)
                }
            }
        }

        // Card body: at most 14 lines, ellipsized.
        Text(
            card.body,
            style = wallBodyStyle(card),
            color = TeddTokens.ink,
            modifier = Modifier.padding(end = TeddSpace.s2),
            maxLines = 14,
            overflow = TextOverflow.Ellipsis,
        )

        // Author and source lines are shown only for quotes, so an idea that carries an author or
        // source shows neither.
        if (isQuote && !card.author.isNullOrBlank()) {
            Text("— ${card.author}", style = TeddType.label, color = TeddTokens.inkMuted,
                modifier = Modifier.padding(top = 2.dp))
        }
        // Source attribution: italic caption, one line.
        if (isQuote && !card.source.isNullOrBlank()) {
            // The non-null assertion relies on the isNullOrBlank check just above.
            Text(
                card.source!!,
                style = TeddType.caption.copy(fontStyle = FontStyle.Italic),
                color = TeddTokens.inkSubtle, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Tags: only if they exist, as `#tag` on one truncated line.
        val tags = Wall.tagsOf(card)
        // Tags are joined with two spaces; for example ["a", "b"] is shown as "#a  #b".
        if (tags.isNotEmpty()) {
            Text(
                tags.joinToString("  ") { "#$it" },
                style = TeddType.caption,
                color = TeddTokens.inkSubtle,
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// The daily quote card. Its animation uses quoteOfDayTransform, quoteContentKey and
// QuoteOfDayCard below.

/** A new quote fades and rises in while the old one fades out. */
private fun quoteOfDayTransform(scope: AnimatedContentTransitionScope<Wall_card?>): ContentTransform = with(scope) {
    (fadeIn(tween(240)) + slideInVertically(tween(240)) { it / 6 }) togetherWith fadeOut(tween(160))
}

/** "CITATION DU JOUR" card: a header with an optional button for another quote, and the quote
 *  itself, animated when it changes. Tapping a shown quote opens it from the card's center. */
@Composable
internal fun QuoteOfDay(
    quote: Wall_card?,
    compact: Boolean,
    canChange: Boolean,
    onAnother: () -> Unit,
    onOpen: (Offset) -> Unit,
) {
    // The same shape is used for the gradient background and the border, so both share rounded
    // corners.
    val shape = RoundedCornerShape(TeddTokens.RLg)
    /* The card's center, passed to [onOpen] so the detail can open from this card. */
    var center by remember { mutableStateOf(Offset.Zero) }
    // The center is captured before padding, so it is the middle of the whole banner.
    Column(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { center = it.boundsInWindow().center }
            .background(TeddTokens.signatureGradientSoft, shape)
            .border(1.dp, TeddTokens.line, shape)
            .then(
                if (quote != null) Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Reached only when a quote is shown; with no quote the banner has no click
                    // handling at all.
                    onOpen(center)
                }
                else Modifier
            )
            .padding(
                horizontal = if (compact) TeddSpace.S5 else TeddSpace.S8,
                vertical = if (compact) TeddSpace.S5 else TeddSpace.S6,
            ),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted label pushes the optional button to the right edge.
            Text("CITATION DU JOUR", Modifier.weight(1f), TeddTokens.inkMuted, style = TeddType.overline)
            // The button for another quote is left out entirely, not just disabled, when canChange
            // is false.
            if (canChange) TeddIconButton(onClick = onAnother, content = anotherCardIcon)
        }
        /* The quote animates from one card to the next as it changes. */
        AnimatedContent(
            targetState = quote,
            transitionSpec = { quoteOfDayTransform(this) },
            contentKey = { quoteContentKey(it) },
        ) { shown ->
            QuoteOfDayCard(shown, compact)
        }
    }
}

/**
 * A single-line composer: a text field, a pill that switches between the two kinds, and a plus
 * button that submits.
 */
@Composable
fun WallComposer(onCreate: (WallDraft) -> Unit) {
    // Both states are remembered, so they survive recomposition but reset when the composer leaves
    // composition.
    val text = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("idea") }
    val interactionSource = remember { MutableInteractionSource() }
    val focused = interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(TeddTokens.RMd)
    // Keyed on onCreate, so a new callback rebuilds submit. The text and kind states are read when
    // submit is called, so it never uses stale values.
    val submit: () -> Unit = remember(onCreate) {
        {
            // Empty or whitespace-only text is ignored and left in the field. The plus button's
            // enabled flag uses the same test. The text is parsed, so "text — author" becomes a
            // quote; only the text is cleared, so the chosen kind carries over to the next draft.
            text.submitDraft(onCreate, kind)
        }
    }
    // The border turns to ink while the field has focus, tracked through the field's interaction
    // source.
    Row(
        Modifier
            .fillMaxWidth()
            .background(TeddTokens.surface, shape)
            .border(1.dp, if (focused.value) TeddTokens.ink else TeddTokens.lineStrong, shape)
            .padding(start = TeddSpace.S4, top = TeddSpace.S2, end = TeddSpace.S2, bottom = TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        // The field is single-line, so Enter cannot insert a newline here. It is handled either by
        // the key handler or by the IME Done action, and both call submit.
        BasicTextField(
            value = text.value, onValueChange = { text.value = it },
            // Enter pressed on a hardware keyboard submits the draft.
            modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                    // Returning true consumes the key-down so the text field never sees it; key-up
                    // events pass through.
                    submit(); true
                } else {
                    false
                }
            },
            textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink),
            singleLine = true, cursorBrush = SolidColor(TeddTokens.ink),
            interactionSource = interactionSource,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            decorationBox = { inner ->
                if (text.value.isEmpty()) {
                    // The placeholder is drawn only while the text is empty and sits behind the
                    // inner field.
                    BasicText(
                        "Lancer une idée…", style = TeddType.bodyLg.copy(color = TeddTokens.inkSoft),
                        modifier = Modifier.semantics { contentDescription = "Nouvelle idée" },
                    )
                }
                inner()
            },
        )
        // The pill flips the kind between "quote" and "idea"; any value other than "quote" is
        // shown as an idea.
        WallPill(
            label = if (kind.value == "quote") "Citation" else "Idée",
            active = false,
            icon = if (kind.value == "quote") "quote" else "spark",
            onClick = { kind.value = if (kind.value == "quote") "idea" else "quote" },
        )
        // The plus button is enabled by the same isNotBlank test that submitDraft uses, so a blank
        // draft can't be sent by click or by key.
        Box(
            Modifier
                .size(36.dp)
                .teddClickable(
                    shape = RoundedCornerShape(TeddTokens.RSm),
                    fill = TeddTokens.action,
                    hover = TeddTokens.actionHover,
                    enabled = text.value.isNotBlank(),
                    onClick = submit,
                ),
            contentAlignment = Alignment.Center,
        ) { TeddIcon("plus", size = 18.dp, tint = TeddTokens.onAction) }
    }
}

@Composable
internal fun WallPill(label: String, active: Boolean = false, icon: String? = null, chevron: Boolean = false, onClick: () -> Unit) {
    // The pill shape is used for both the background and the click ripple shape.
    val shape = RoundedCornerShape(TeddTokens.PillRadius)
    // An active pill swaps to the alert colours; for example, an inactive pill shows ink on
    // surface.
    val bg = if (active) TeddTokens.alert else TeddTokens.surface
    val fg = if (active) TeddTokens.alertSoft else TeddTokens.ink
    Row(
        Modifier
            .defaultMinSize(minHeight = 36.dp)
            .background(bg, shape)
            .teddClickable(
                shape = shape,
                fill = bg,
                // An active pill keeps its colours under the pointer, so its label stays readable.
                hover = if (active) bg else TeddTokens.surfaceSunken,
                onClick = onClick,
            )
            .padding(horizontal = TeddSpace.S4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        // Icon and chevron are optional and use the same tint as the label.
        if (icon != null) TeddIcon(icon, size = 14.dp, tint = fg)
        BasicText(label, style = TeddType.labelSm.copy(color = fg))
        if (chevron) TeddIcon("chevron-down", size = 14.dp, tint = fg)
    }
}

// Search field: a bordered row with a search icon, an editable text field and a clear
// button that appears once the query is not empty.
@Composable
fun WallSearchField(
    query: String,
    onQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    placeholder: String = "Rechercher sur le mur",
) {
    // The field stays 38dp high whatever the text style, with the icon, text and clear button
    // centered in one row.
    val shape = RoundedCornerShape(TeddTokens.rSm)
    val focus = remember { FocusRequester() }
    // The effect is started only if autoFocus is true when composed, and then runs once. It runs
    // after composition, by which point the focusRequester modifier below is attached.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        modifier
            .height(38.dp)
            .background(TeddTokens.surface, shape)
            .border(1.dp, TeddTokens.line, shape)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("search", size = 16.dp, tint = TeddTokens.inkSubtle)
        // The field is controlled: it shows query, and each edit goes to onQuery, so typing has no
        // effect unless the caller updates query.
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            textStyle = TeddType.body.copy(color = TeddTokens.ink),
            cursorBrush = SolidColor(TeddTokens.ink),
            modifier = Modifier.weight(1f).focusRequester(focus),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth()) {
                    // The placeholder is shown only while the query is empty, and is drawn beneath
                    // the editable text.
                    if (query.isEmpty()) Text(placeholder, style = TeddType.body, color = TeddTokens.inkSubtle)
                    inner()
                }
            },
        )
        // The clear button exists only while there is a query. Calling onQuery("") makes the
        // caller's next query empty, which removes the button.
        if (query.isNotEmpty()) {
            // This interaction source is remembered inside the condition, so it is recreated each
            // time the clear button reappears.
            val ci = remember { MutableInteractionSource() }
            TeddIcon(
                "x", size = 14.dp, tint = TeddTokens.inkMuted,
                modifier = Modifier.clickable(interactionSource = ci, indication = null) { onQuery("") },
            )
        }
    }
}

// Private helpers and lambda bodies of the wall screen:
// the quote card, the text and kind state accessors, and the composable
// content slots for the composer and the search field.

// ─────────────────────────────────────────────────────────────────────────────
// Citation du jour
// ─────────────────────────────────────────────────────────────────────────────

// Clé de contenu de l'animation : une carte par identifiant.
private fun quoteContentKey(card: Wall_card?): Any? = card?.id

/**
 * Shows either an invitation when there is no quote yet, or the quote with its optional author. It
 * is called from AnimatedContent in QuoteOfDay.
 */
@Composable
private fun AnimatedContentScope.QuoteOfDayCard(shown: Wall_card?, compact: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        if (shown == null) {
            Text(
                text = "Pose ta première citation : elle s'affichera ici, une différente chaque jour.",
                color = TeddTokens.inkMuted,
                style = TeddType.bodyLg,
            )
        } else {
            // Les citations longues et l'affichage compact prennent une taille plus petite.
            val big = !compact && shown.body.length <= 160
            // A body is shown large only when the banner is not compact and the body has at most
            // 160 chars. For example, 200 chars, or any length when compact, gives 22sp.
            Text(
                text = "« ${shown.body} »",
                color = TeddTokens.ink,
                style = if (big) {
                    TeddType.quote.copy(fontSize = 32.sp, lineHeight = 40.sp)
                } else {
                    TeddType.quote.copy(fontSize = 22.sp, lineHeight = 30.sp)
                },
            )
            // A blank or null author produces no attribution line.
            shown.author?.takeIf { it.isNotBlank() }?.let { author ->
                Text("— $author", color = TeddTokens.inkMuted, style = TeddType.bodyStrong)
            }
        }
    }
}

private var MutableState<Offset>.center: Offset get() = value; set(v) { value = v }

/**
 * Lets submitDraft read and write the draft state's value as text.
 */
private var MutableState<String>.text: String get() = value; set(v) { value = v }

private var MutableState<String>.kind: String get() = value; set(v) { value = v }

private val State<Boolean>.focused: Boolean get() = value

/**
 * The receiver is the draft text state; kind is read only, so the chosen kind is kept for the next
 * draft.
 */
private fun MutableState<String>.submitDraft(onCreate: (WallDraft) -> Unit, kind: MutableState<String>) {
    // Whitespace-only text returns early: onCreate is not called and the field keeps its content.
    if (text.isBlank()) return
    // Surrounding whitespace is trimmed before parsing; for example "  hello  " is parsed as
    // "hello".
    onCreate(WallDraft.parse(text.trim(), kind.kind))
    // The text is cleared only after onCreate returns, so if onCreate throws the draft stays in
    // the field.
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
    content()
}
