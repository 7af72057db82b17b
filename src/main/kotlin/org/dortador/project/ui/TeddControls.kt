/*
 * Stateless Compose controls for tabs, checkboxes, filters, list cards, a search field and a
 * floating button. Each one receives its current state from the caller (a selected id, a checked
 * flag, the field text) and reports changes only through callbacks, so nothing changes on screen
 * until the caller passes back new values. Colours, radii and text styles come from TeddTokens,
 * TeddSpace, TeddSize and TeddType. Click handling and pressed fills go through teddClickable, and
 * selected surfaces are lifted with teddCardShadow. The checkbox animates its drawn mark with a
 * spring-driven scale.
 */
package org.dortador.project.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tabs and selection controls. Appearance is rendered from TeddTokens only;
 * the checkbox draws its mark rather than swapping a glyph.
 */

@Composable
fun TeddTabs(
    tabs: List<TeddTab>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The track's corner radius is the pill radius plus the 3dp padding, so the outer and inner
    // curves stay concentric around each pill.
    Row(
        modifier = modifier
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm + 3.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A tab is active when its id equals selected. If no id matches, no tab looks active, and
        // if several tabs share the matching id, all of them look active.
        tabs.forEach { tab ->
            val active = tab.id == selected
            val pillShape = RoundedCornerShape(TeddTokens.rSm)
            // The active pill uses surface as both its resting and pressed fill, and inactive
            // pills are transparent in both states, so pressing never changes a tab's fill. Keying
            // remember on onSelect and tab keeps each tab's click lambda stable until one of those
            // changes.
            Row(
                modifier = Modifier
                    .then(if (active) Modifier.teddCardShadow(pillShape) else Modifier) // Lifted surface for the active tab
                    .teddClickable(
                        onClick = remember(onSelect, tab) { { onSelect(tab.id) } },
                        shape = pillShape,
                        fill = if (active) TeddTokens.surface else Color.Transparent,
                        pressedFill = if (active) TeddTokens.surface else Color.Transparent,
                        role = Role.Tab,
                    )
                    .height(TeddSize.controlSm)
                    .padding(horizontal = TeddSpace.S3),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label share one content colour, while the count stays muted whether
                // or not the tab is active.
                val content = if (active) TeddTokens.ink else TeddTokens.inkMuted
                tab.icon?.let { TeddIcon(it, size = 15.dp, tint = content) }
                Text(tab.label, color = content, maxLines = 1, style = TeddType.label)
                // A null count hides the badge, but a count of 0 still shows "0".
                tab.count?.let { c ->
                    Text(
                        c.toString(),
                        color = TeddTokens.inkMuted,
                        style = TeddType.monoSm.copy(fontSize = 11.sp),
                    )
                }
            }
        }
    }
}

/**
 * The checked mark draws in with a spring scale. round=true uses a circular box.
 */
@Composable
fun TeddCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    round: Boolean = false,
    enabled: Boolean = true,
) {
    // The click shape and the border use the same shape, so the outline follows the fill exactly.
    val shape = if (round) CircleShape else RoundedCornerShape(TeddTokens.rXs)
    // With dampingRatio 0.5 the spring is underdamped. When checking, the scale overshoots past 1
    // before settling. When unchecking, it can dip below 0, and the 0.01 check hides it at that
    // point.
    val mark = animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
    )
    val markColor = TeddTokens.onLime
    // The click lambda is keyed on checked as well, so it always sends the inverse of the current
    // value. Without that key, a remembered lambda would keep sending the value it first captured.
    val box = modifier
        .size(20.dp)
        .teddClickable(
            onClick = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } },
            shape = shape,
            fill = if (checked) TeddTokens.lime else TeddTokens.surface,
            pressedFill = if (checked) TeddTokens.lime else TeddTokens.surfaceSunken,
            role = Role.Checkbox,
            enabled = enabled,
        )
        .border(
            1.5.dp,
            if (checked) TeddTokens.limeStrong else TeddTokens.lineStrong,
            shape,
        )
    Box(modifier = box, contentAlignment = Alignment.Center) {
        // Skipping the Canvas near zero means an unchecked box draws no mark at all, not a
        // zero-scaled one.
        if (mark.value > 0.01f) {
            Canvas(modifier = Modifier.size(20.dp)) {
                // Mark path is laid out on a 24-unit grid scaled to the canvas
                val unit = size.minDimension / 24f
                val path = Path().apply {
                    // The tick starts at the left, runs down-right to (10.5, 16.5), then runs
                    // up-right to (17.5, 8.5), since y grows downward.
                    moveTo(6.5f * unit, 12.5f * unit); lineTo(10.5f * unit, 16.5f * unit); lineTo(17.5f * unit, 8.5f * unit)
                }
                // Scaling around the canvas centre makes the mark grow out from the middle of the
                // box. The 2dp stroke is scaled along with it.
                scale(mark.value, pivot = Offset(size.width / 2, size.height / 2)) {
                    drawPath(
                        path,
                        color = markColor,
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}

/**
 * Places a checkbox before a label. Only the box responds to clicks, and it always uses
 * TeddCheckbox's default enabled value.
 */
@Composable
fun TeddCheckboxRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    round: Boolean = false,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddCheckbox(checked, onCheckedChange, round = round)
        Text(label, color = TeddTokens.ink, style = TeddType.body, fontWeight = FontWeight.Normal)
    }
}

/** Full-width sidebar filter: selected = raised card surface. */
@Composable
fun TeddFilterRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    count: Int? = null,
    leading: @Composable () -> Unit = {},
) {
    // When selected, the row is raised with a card shadow and a surface fill. When unselected, it
    // is transparent and shows the sunken fill only while pressed.
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.teddCardShadow(shape) else Modifier) // Lifted surface when selected
            .teddClickable(
                onClick = onClick,
                shape = shape,
                fill = if (selected) TeddTokens.surface else Color.Transparent,
                pressedFill = if (selected) TeddTokens.surface else TeddTokens.surfaceSunken,
                role = null,
            )
            .height(36.dp)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // weight(1f) gives the label all the leftover width, which pushes the count to the far end
        // and ellipsizes long labels before they reach it.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (selected) TeddTokens.ink else TeddTokens.inkMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TeddType.label.copy(
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight(540) else FontWeight.Normal,
            ),
        )
        // Only the selected row draws its count inside a lime pill with onLime text. Otherwise the
        // count is plain muted text.
        count?.let { c ->
            Text(
                c.toString(),
                modifier = if (selected) {
                    Modifier
                        .background(TeddTokens.lime, RoundedCornerShape(TeddTokens.rFull))
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                } else Modifier,
                color = if (selected) TeddTokens.onLime else TeddTokens.inkMuted,
                style = TeddType.monoSm.copy(fontSize = 11.sp),
            )
        }
    }
}

/**
 * Rounded filter chip with an optional colour dot, icon and count.
 */
@Composable
fun TeddFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    count: Int? = null,
    icon: String? = null,
    dotColor: Color? = null,
) {
    // Selection shows as an ink border and a surface fill. teddClickable receives no pressedFill
    // or role here, so its own defaults apply.
    val shape = RoundedCornerShape(TeddTokens.rFull)
    Row(
        modifier = modifier
            .border(1.dp, if (selected) TeddTokens.ink else TeddTokens.line, shape)
            .teddClickable(
                onClick = onClick,
                shape = shape,
                fill = if (selected) TeddTokens.surface else Color.Transparent,
            )
            .height(34.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order is dot, icon, label, count. Each optional part is left out when its argument
        // is null.
        dotColor?.let { Box(Modifier.size(8.dp).background(it, CircleShape)) }
        icon?.let {
            TeddIcon(it, size = 14.dp, tint = if (selected) TeddTokens.ink else TeddTokens.inkMuted)
        }
        Text(
            label,
            color = if (selected) TeddTokens.ink else TeddTokens.inkMuted,
            style = TeddType.label.copy(
                fontWeight = if (selected) FontWeight(600) else FontWeight(450),
            ),
            maxLines = 1,
        )
        count?.let {
            Text(
                it.toString(),
                color = TeddTokens.inkMuted,
                style = TeddType.monoSm.copy(fontSize = 11.sp),
            )
        }
    }
}

/** Clickable column card; selection shows an ink border. */
@Composable
fun TeddListCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Selection changes only the border colour, because the fill is surface both at rest and when
    // pressed.
    val shape = RoundedCornerShape(TeddTokens.rMd)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) TeddTokens.ink else TeddTokens.line, shape)
            .teddClickable(
                onClick = onClick,
                shape = shape,
                fill = TeddTokens.surface,
                pressedFill = TeddTokens.surface,
                role = null,
            )
            .padding(horizontal = TeddSpace.S4, vertical = TeddSpace.S3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * A single-line search field whose text is owned by the caller, with a leading search icon and a
 * trailing clear button.
 */
@Composable
fun TeddSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(TeddSize.controlMd)
            .background(TeddTokens.surface, shape)
            .border(1.dp, TeddTokens.lineStrong, shape)
            .padding(horizontal = TeddSpace.S3),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("search", size = 16.dp, tint = TeddTokens.inkMuted)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = TeddType.body.copy(color = TeddTokens.ink),
            cursorBrush = SolidColor(TeddTokens.ink),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    // The placeholder appears only while value is empty. inner() is still called
                    // afterwards so the editable text and cursor keep rendering.
                    Text(placeholder, color = TeddTokens.inkSubtle, maxLines = 1, style = TeddType.body)
                }
                inner()
            },
        )
        // The clear button exists only while there is text. Tapping it sends "" through
        // onValueChange, and once the caller applies that, the button disappears and the
        // placeholder shows again.
        if (value.isNotEmpty()) {
            TeddIcon(
                "x",
                size = 16.dp,
                tint = TeddTokens.inkMuted,
                modifier = Modifier.teddClickable(
                    onClick = remember(onValueChange) { { onValueChange("") } },
                    shape = CircleShape,
                ),
            )
        }
    }
}

/**
 * Circular floating action button.
 */
@Composable
fun TeddFab(
    icon: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A 56dp circle filled with the action colour in both states, with the overlay shadow applied
    // ahead of the click modifier.
    Box(
        modifier = modifier
            .size(56.dp)
            .teddOverlayShadow(CircleShape)
            .teddClickable(
                onClick = onClick,
                shape = CircleShape,
                fill = TeddTokens.action,
                pressedFill = TeddTokens.action,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn with a heavier 2dp stroke in onAction so it stands out against the
        // action fill.
        TeddIcon(icon, size = 22.dp, tint = TeddTokens.onAction, stroke = 2.dp)
    }
}
