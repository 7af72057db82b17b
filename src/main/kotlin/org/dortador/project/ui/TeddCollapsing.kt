package org.dortador.project.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * A layout that displays a header at the top, followed by a scrollable content area.
 * The header collapses (scrolls off-screen) when the content is scrolled up.
 *
 * @param header The composable content to be placed in the header section.
 * @param modifier The [Modifier] to be applied to the layout.
 * @param content The composable content to be placed in the scrollable body section.
 */
@Composable
public fun TeddCollapsingLayout(
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    var headerHeight by remember { mutableIntStateOf(0) }
    var offset by remember { mutableFloatStateOf(0f) }

    // Create a NestedScrollConnection to intercept scroll
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Keeps offset within [-headerHeight, 0], so the header can hide fully but never
                // move below its resting place. With headerHeight 200, offset -150 and available.y
                // -80, newOffset is -200.
                val newOffset = (offset + available.y).coerceIn(-headerHeight.toFloat(), 0f)
                val delta = newOffset - offset
                offset = newOffset
                // Only the part the header moved is reported as consumed; in the example -50 is
                // consumed and the remaining -30 goes on to the body.
                return Offset(x = 0f, y = delta)
            }
        }
    }

    val measurePolicy = remember {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Children come in the order given to Layout: index 0 is the header Box, index 1
                // the body Box. The header gets unbounded height so its full height is known.
                val headerPlaceable = measurables[0].measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = Constraints.Infinity
                    )
                )

                // The scroll connection clamps with this value; before the first measure it is 0,
                // so no scroll is taken.
                headerHeight = headerPlaceable.height

                // If the offset is more than the header height, collapse it
                if (offset < -headerPlaceable.height) {
                    // Re-clamps the offset when the header has shrunk since the last scroll.
                    offset = -headerPlaceable.height.toFloat()
                }

                val scrollOffset = offset.roundToInt()
                val visibleHeaderHeight = (headerPlaceable.height + scrollOffset).coerceAtLeast(0)

                // Without a bounded height, the layout is only as tall as the header.
                val totalHeight = if (constraints.hasBoundedHeight) constraints.maxHeight
                else headerPlaceable.height

                val bodyPlaceable = measurables[1].measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = (totalHeight - visibleHeaderHeight).coerceAtLeast(0)
                    )
                )

                return layout(constraints.maxWidth, totalHeight) {
                    // The body is placed first so the header draws over it.
                    bodyPlaceable.place(0, visibleHeaderHeight) // Body stays below the header
                    headerPlaceable.place(0, scrollOffset) // Header moves up and down
                }
            }
        }
    }

    Layout(
        content = {
            Box {
                header()
            }
            Box { content() }
        },
        modifier = modifier
            .clipToBounds() // Ensure the header does not extend outside the layout
            .nestedScroll(nestedScrollConnection), // Attach the custom scroll connection
        measurePolicy = measurePolicy
    )
}
