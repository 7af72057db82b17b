/*
 * Shared Compose pieces for the relations screens: colors for circles and trends, an initials
 * avatar, a star rating, a progress meter, a selectable pill, a section title, a labeled text
 * area, a sparkline and a modal sheet. The trend helpers share one ±0.05 threshold, so the arrow
 * and the color always agree, and TrendText puts both in front of RelationScore.signed. Avatar
 * picks its color through Circle.of and the Circle.color extension. RelSheet drives both its scrim
 * and its panel from a single Animatable that goes from 0 to 1 once when the sheet first enters
 * composition.
 */
package org.dortador.project.ui.relations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddOverlayShadow
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/* -- Visualization helpers ------------------------------- */

val Circle.color: Color
    @Composable
    get() = when (this) {
        Circle.Family -> TeddTokens.modHabits
        Circle.Friends -> TeddTokens.modFocus
        Circle.Work -> TeddTokens.modFinance
        Circle.Mentors -> TeddTokens.modGoals
        Circle.Faith -> TeddTokens.modNotes
        Circle.Neighbors -> TeddTokens.modPortfolio
        Circle.Other -> TeddTokens.inkMuted
    }

@Composable
fun trendColor(trend: Double): Color = when {
    trend > 0.05 -> TeddTokens.success
    trend < -0.05 -> TeddTokens.danger
    else -> TeddTokens.inkMuted
}

/**
 * Uses the same thresholds as trendColor, so arrow and tint match. For example, -0.2 gives "↓" and
 * 0.03 gives "→".
 */
fun trendArrow(trend: Double): String = when {
    trend > 0.05 -> "↑"
    trend < -0.05 -> "↓"
    else -> "→"
}

/**
 * Renders arrow, a space, then the signed value, on one line tinted by trendColor.
 */
@Composable
fun TrendText(trend: Double, modifier: Modifier = Modifier) =
    Text(
        "${trendArrow(trend)} ${RelationScore.signed(trend)}",
        modifier = modifier,
        color = trendColor(trend),
        maxLines = 1,
        style = TeddType.label,
    )

@Composable
fun Avatar(person: PersonData, size: Dp = 40.dp) {
    // One circle color gives both the 16% alpha fill and the 50% alpha border.
    val c = Circle.of(person.circle).color
    Box(
        modifier = Modifier
            .size(size)
            .background(c.copy(alpha = 0.16f), CircleShape)
            .border(1.dp, c.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The initials scale with the avatar. For example, a 40.dp avatar gets 40 × 0.36 = 14.4sp
        // text.
        Text(
            person.initials,
            color = TeddTokens.ink,
            style = TeddType.label.copy(
                fontSize = (size.value * 0.36f).sp,
                fontWeight = FontWeight(620),
            ),
        )
    }
}

/** Quality as 1–5 stars. With onPick → interactive; without → display only. */
@Composable
fun Stars(count: Int, size: Dp = 13.dp, onPick: ((Int) -> Unit)? = null) {
    // Interactive stars get wider gaps (6.dp against 1.dp), which leaves room between tap targets.
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (onPick != null) 6.dp else 1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 1..5) {
            // Stars 1 through count are lit, so a count of 3 lights three. A count of 0 or less
            // lights none, and any count above 5 lights all five.
            val lit = i <= count
            val tint = if (lit) TeddTokens.warning else TeddTokens.line
            val tapMod = if (onPick != null) {
                // Each star remembers its own interaction source. The null indication drops the
                // ripple. A tap reports the star's 1-based index, so tapping the fourth star calls
                // onPick(4).
                val src = remember { MutableInteractionSource() }
                Modifier.clickable(interactionSource = src, indication = null) { onPick(i) }
            } else Modifier
            TeddIcon("star", modifier = tapMod, size = size, tint = tint)
        }
    }
}

@Composable
fun Meter(progress: Float, color: Color, modifier: Modifier = Modifier) =
    Box(
        modifier = modifier
            .height(6.dp)
            .background(TeddTokens.surfaceSunken, CircleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Progress is clamped before it becomes a width fraction. For example, 1.4 fills the track
        // and -0.2 leaves it empty.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(6.dp)
                .background(color, CircleShape),
        )
    }

/** Selectable chip; only an unselected chip gets a thin border. */
@Composable
fun RelPill(
    text: String = "",
    selected: Boolean = false,
    icon: String? = null,
    accent: Color? = null,
    label: String? = null,
    active: Boolean? = null,
    primary: Boolean = false,
    trailingIcon: String? = null,
    iconToken: String? = null,
    iconTint: Color? = null,
    onClick: () -> Unit,
) {
    // label stands for text, active for selected, iconToken/trailingIcon for icon and iconTint for
    // accent; a primary pill is drawn selected.
    val text = label ?: text
    // A non-null active overrides both selected and primary. For example, active = false with
    // primary = true draws an unselected pill.
    val selected = active ?: (selected || primary)
    // Precedence is icon, then iconToken, then trailingIcon. Whichever wins is still drawn before
    // the text.
    val icon = icon ?: iconToken ?: trailingIcon
    // iconTint wins over accent when both are given.
    val accent = iconTint ?: accent
    // Fill, hover and pressed colors all use the selected flag resolved above.
    val shape = RoundedCornerShape(TeddTokens.rFull)
    val textColor = if (selected) TeddTokens.onAction else TeddTokens.ink
    Row(
        modifier = Modifier
            .height(34.dp)
            .teddClickable(
                onClick = onClick,
                shape = shape,
                fill = if (selected) TeddTokens.action else TeddTokens.surface,
                // A selected pill keeps a dark fill under the pointer, so its light text stays legible.
                hover = if (selected) TeddTokens.actionHover else TeddTokens.surfaceSunken,
                pressedFill = if (selected) TeddTokens.actionHover else TeddTokens.surfaceSunken,
            )
            .then(if (!selected) Modifier.border(1.dp, TeddTokens.line, shape) else Modifier)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) {
            // The accent only tints an unselected pill's icon. A selected pill's icon takes the
            // same onAction color as its text.
            TeddIcon(icon, size = 14.dp, tint = if (selected) textColor else (accent ?: textColor))
        }
        Text(text, color = textColor, style = TeddType.label, maxLines = 1)
    }
}

@Composable
fun BlockTitle(text: String, modifier: Modifier = Modifier, trailing: String? = null) =
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the title take the leftover width, which pushes the trailing text to
        // the end of the row.
        Text(
            text.uppercase(),
            modifier = Modifier.weight(1f),
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
        )
        if (trailing != null)
            Text(trailing, color = TeddTokens.inkMuted, style = TeddType.monoSm)
    }

@Composable
fun RelArea(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    minHeight: Dp = 84.dp,
    hint: String? = null,
) {
    // hint stands for placeholder.
    val placeholder = hint ?: placeholder
    // One shape is used for both the background and the border, so their corners line up.
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Column {
        Text(label, color = TeddTokens.ink, style = TeddType.label,
            modifier = Modifier.padding(bottom = 6.dp))
        // The decorationBox shows the placeholder only while value is empty. It draws the
        // placeholder before inner(), so the cursor and typed text sit on top of it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .background(TeddTokens.surface, shape)
                .border(1.dp, TeddTokens.lineStrong, shape)
                .padding(TeddSpace.s3),
            textStyle = TeddType.body.copy(color = TeddTokens.ink),
            cursorBrush = SolidColor(TeddTokens.ink),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = TeddTokens.inkSubtle, style = TeddType.body)
                inner()
            },
        )
    }
}

/** Sparkline of the values; fewer than two points draw nothing. */
@Composable
fun Sparkline(values: List<Double>, color: Color, modifier: Modifier = Modifier) {
    // Keying on values and color rebuilds the draw lambda only when they change. Size is read from
    // the DrawScope at draw time, so resizing needs no rebuild.
    val draw = remember<DrawScope.() -> Unit>(values, color) {
        {
            if (values.size >= 2) {
                // The maximum is floored at 1.0, which avoids dividing by zero and keeps values
                // under 1 from filling the full height. For example, with height 40 and values [0,
                // 5, 10], mx is 10: the value 10 maps to y = 40 − 36 − 2 = 2 and 0 maps to y = 38,
                // leaving 2px top and bottom.
                val mx = maxOf(values.max(), 1.0)
                // Reached only with two or more values, so the divisor is at least 1. For example,
                // three values over 100px give a 50px step.
                val stepX = size.width / (values.size - 1)
                val path = Path()
                values.forEachIndexed { i, v ->
                    val x = i * stepX
                    val y = size.height - (v / mx).toFloat() * (size.height - 4f) - 2f
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                // The last point is highlighted with a filled dot.
                val lv = values.last()
                // The last point sits at x = (n−1) × stepX, which equals the full width, so the
                // dot lands on the line's end.
                val lx = size.width
                val ly = size.height - (lv / mx).toFloat() * (size.height - 4f) - 2f
                drawCircle(color, radius = 3.dp.toPx(), center = Offset(lx, ly))
            }
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}

/** Bottom sheet on compact screens, centered dialog on wide screens. */
@Composable
fun RelSheet(
    title: String,
    compact: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val reveal = remember { Animatable(0f) }
    // Keyed on Unit, so the 200ms reveal runs once per entry into composition.
    LaunchedEffect(Unit) { reveal.animateTo(1f, tween(200)) }

    // The full-screen scrim fades to 42% black as reveal rises. Tapping it calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f * reveal.value))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            .statusBarsPadding()
            .imePadding(),
        contentAlignment = if (compact) Alignment.BottomCenter else Alignment.Center,
    ) {
        // A compact sheet rounds only its top corners, because it sits on the bottom edge.
        val shape = if (compact) RoundedCornerShape(topStart = TeddTokens.rLg, topEnd = TeddTokens.rLg)
        else RoundedCornerShape(TeddTokens.rLg)
        // graphicsLayer comes before the shadow, background and border, so the whole panel fades
        // and starts 40px low before sliding up. The empty clickable absorbs taps inside the panel
        // so they don't fall through to the scrim's dismiss. Scrolling is applied before the inner
        // padding, so the padding scrolls with the content.
        Column(
            modifier = Modifier
                .then(if (compact) Modifier.fillMaxWidth() else Modifier.widthIn(max = 560.dp).padding(TeddSpace.s6))
                .graphicsLayer { alpha = reveal.value; translationY = (1f - reveal.value) * 40f }
                .teddOverlayShadow(shape)
                .background(TeddTokens.surfaceOverlay, shape)
                .border(1.dp, TeddTokens.line, shape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .then(if (compact) Modifier.navigationBarsPadding() else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(TeddSpace.s5),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), color = TeddTokens.ink,
                    style = TeddType.title2, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The close button calls the same onDismiss as a tap on the scrim.
                TeddIconButton(onClick = onDismiss) {
                    TeddIcon("x", size = 18.dp, tint = TeddTokens.inkMuted)
                }
            }
            content()
        }
    }
}
