/*
 * Draws the compact charts for the today screen with Compose: focus-minute bars with day labels, a
 * balance sparkline, and a titled card that frames a chart. InsightsRow puts the week's total
 * minutes in one card and the bar chart below it. It uses caller-supplied labels, which
 * weekdayLabelsFor7DaysEnding can build from an ISO date through TodayDate. Colours and the card
 * corner radius come from TeddTokens. Gaps, radii and stroke widths inside the canvases are raw
 * pixel values.
 */
package org.dortador.project.ui.today

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

/**
 * Default bar labels. They are read by index, so entry i sits under bar i, and any bar past the
 * end of the list gets an empty label.
 */
val WEEK_LABELS_FR = listOf("Sa", "Di", "Lu", "Ma", "Me", "Je", "Ve")

/**
 * Draws one bar per entry over a full-height track slot, with the last entry treated as today and
 * its label highlighted.
 */
@Composable
fun FocusMinutesBars(
    minutes: List<Int>,
    modifier: Modifier = Modifier,
    height: Dp = 96.dp,
    labels: List<String> = WEEK_LABELS_FR,
) {
    // Both gradient stops use the same colour, so the fill renders as a solid colour.
    val brush = Brush.verticalGradient(listOf(TeddTokens.limeStrong, TeddTokens.limeStrong))
    val track = TeddTokens.surfaceSunken

    // Bars are scaled against at least 25 minutes so small values stay short
    val maxValue = (minutes.maxOrNull() ?: 0).coerceAtLeast(25)

    Column(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            // An empty list draws nothing, which also keeps the width division below from dividing
            // by zero bars.
            if (minutes.isEmpty()) return@Canvas
            val n = minutes.size
            val w = size.width
            val h = size.height
            val gap = 6f
            // The n bars share the width left after n + 1 equal gaps. For example, w = 300 and n =
            // 7 gives (300 - 48) / 7 = 36 px per bar. The bar is never thinner than 2 px.
            val barW = ((w - gap * (n + 1)) / n).coerceAtLeast(2f)
            for (i in minutes.indices) {
                // Negative minutes are clamped to zero, so they show only the empty track.
                val v = minutes[i].coerceAtLeast(0)
                val xLeft = gap + i * (barW + gap)

                // Background slot
                drawRoundRect(
                    color = track,
                    topLeft = Offset(xLeft, 0f),
                    size = Size(barW, h),
                    cornerRadius = CornerRadius(3f, 3f),
                )

                // Filled portion
                if (v > 0) {
                    // Heights are proportional to maxValue and grow up from the bottom. With
                    // values all at most 25, a 10-minute bar fills 10 / 25 = 40% of h, and yTop =
                    // 0.6 h.
                    val filledH = (v.toFloat() / maxValue * h)
                    val yTop = h - filledH
                    drawRoundRect(
                        brush = brush,
                        topLeft = Offset(xLeft, yTop),
                        size = Size(barW, filledH),
                        cornerRadius = CornerRadius(3f, 3f),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The label count follows the minutes list, not the labels list, so labels and bars
            // stay aligned.
            for ((i, _) in minutes.withIndex()) {
                val isToday = i == minutes.lastIndex
                Text(
                    text = labels.getOrElse(i) { "" },
                    color = if (isToday) TeddTokens.limeStrong else TeddTokens.inkMuted,
                    fontSize = 9.5.sp,
                    fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
fun BalanceSparkline(
    values: List<Long>,
    modifier: Modifier = Modifier,
    height: Dp = 56.dp,
    accent: Color = TeddTokens.limeStrong,
) {
    // An empty list composes nothing at all.
    if (values.isEmpty()) return
    val pillBg = TeddTokens.surface
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        val n = values.size
        // A single value composes the canvas but draws nothing, because a line needs two points
        // and stepX divides by n - 1.
        if (n < 2) return@Canvas
        val w = size.width
        val h = size.height
        val padY = 6f
        val min = values.min()
        val max = values.max()
        // A flat series would give a zero range. Forcing it to at least 1 puts every point at the
        // bottom padding line.
        val range = (max - min).coerceAtLeast(1L)
        val stepX = w / (n - 1)
        // Maps values onto the padded height, with y inverted because canvas y grows downward. For
        // h = 56, min lands at 50 and max at 6.
        fun y(v: Long) = h - padY - (((v - min).toFloat() / range) * (h - 2 * padY))

        val linePath = Path().apply {
            moveTo(0f, y(values[0]))
            for (i in 1 until n) {
                lineTo(i * stepX, y(values[i]))
            }
        }
        // Traces the same line as linePath, then drops to the bottom corners and closes, so the
        // gradient fills only the region under the line.
        val areaPath = Path().apply {
            moveTo(0f, h)
            lineTo(0f, y(values[0]))
            for (i in 1 until n) {
                lineTo(i * stepX, y(values[i]))
            }
            lineTo(w, h)
            close()
        }

        drawPath(
            path = areaPath,
            brush = Brush.verticalGradient(
                colors = listOf(accent.copy(alpha = 0.25f), accent.copy(alpha = 0f)),
                startY = 0f,
                endY = h,
            ),
        )
        drawPath(
            path = linePath,
            color = accent,
            style = Stroke(width = 2f, cap = StrokeCap.Round),
        )
        // Endpoint dot
        drawCircle(color = accent, radius = 3f, center = Offset(w, y(values.last())))
        // A smaller surface-coloured dot drawn over the accent dot turns the endpoint into a ring.
        drawCircle(color = pillBg, radius = 1.4f, center = Offset(w, y(values.last())))
    }
}

/**
 * Initiales (Lu … Di) des 7 jours se terminant par [todayIso], du plus ancien au plus récent.
 */
fun weekdayLabelsFor7DaysEnding(todayIso: String = TODAY_HOME_ISO): List<String> {
    val today = TodayDate.fromIso(todayIso)
    val weekdayLabels = listOf("Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di")
    // Index i = 0 is six days before today and i = 6 is today. The label list is Monday-first to
    // match the zero-based index from dowMondayZero.
    return (0..6).map { i ->
        val dow = TodayDate.dowMondayZero(today - (6 - i))
        weekdayLabels[dow]
    }
}

/**
 * A single card weighted to the full row width. Its headline value is the sum of every entry in
 * focusMin7.
 */
@Composable
fun InsightsRow(
    focusMin7: List<Int>,
    weekLabels: List<String>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        InsightPane(
            title = "Focus",
            subtitle = "minutes / jour",
            valueText = "${focusMin7.sum()} min",
            valueColor = TeddTokens.limeStrong,
            modifier = Modifier.weight(1f),
        ) { FocusMinutesBars(focusMin7, labels = weekLabels) }
    }
}

/**
 * A rounded card with a header row, holding an uppercase title and subtitle on the left and the
 * large value text on the right, above a full-width body slot.
 */
@Composable
private fun InsightPane(
    title: String,
    subtitle: String,
    valueText: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    body: @Composable () -> Unit,
) {
    // Clip, background and border all use the same shape, so content and outline share the rounded
    // corners. Padding comes last so it insets content inside the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(TeddTokens.RSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weighted column takes the leftover width, pushing the value text to the right
            // edge, and bottom alignment lines it up with the subtitle.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title.uppercase(),
                    color = TeddTokens.inkMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
                Text(
                    text = subtitle,
                    color = TeddTokens.inkMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Text(
                text = valueText,
                color = valueColor,
                style = TextStyle(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp,
                ),
            )
        }
        Box(modifier = Modifier.fillMaxWidth()) { body() }
    }
}
