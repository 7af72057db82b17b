package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens

// Compact objectives header: title, search toggle and the optional search field.
@Composable
fun ObjectivesCompactHeader(
    searchOpen: Boolean,
    search: String,
    onSearchToggle: () -> Unit,
    onSearchChange: (String) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(TeddTokens.bg)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeddLogo(size = 32.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Objectifs",
                style =
                    TextStyle(
                        color = TeddTokens.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-0.4).sp,
                    ),
                modifier = Modifier.weight(1f),
            )
            TeddIconButton(
                onClick = onSearchToggle,
                size = 38.dp,
            ) {
                TeddIcon(
                    name = "search",
                    size = 14.dp,
                    tint = TeddTokens.inkMuted,
                )
            }
        }

        // The field exists only while open. The text is owned by the caller, so closing and
        // reopening keeps the previous query.
        if (searchOpen) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(TeddTokens.RSm))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
                        .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TeddIcon(
                    name = "search",
                    size = 14.dp,
                    tint = TeddTokens.inkMuted,
                )
                BasicTextField(
                    value = search,
                    onValueChange = onSearchChange,
                    singleLine = true,
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    textStyle =
                        TextStyle(
                            color = TeddTokens.ink,
                            fontSize = 14.sp,
                        ),
                    modifier = Modifier.weight(1f),
                    decorationBox = { inner ->
                        if (search.isEmpty()) {
                            // The placeholder checks the hoisted `search` value, so it disappears
                            // once `onSearchChange` feeds a non-empty value back. `inner()` must
                            // still run every time, or no text or cursor is drawn.
                            Text(
                                text = "Rechercher un objectif…",
                                style =
                                    TextStyle(
                                        color = TeddTokens.inkSubtle,
                                        fontSize = 14.sp,
                                    ),
                            )
                        }
                        inner()
                    },
                )
            }
        }
    }
}

/**
 * The percent and the counts come in separately and are not checked against each other here. The
 * caller keeps them consistent.
 */
@Composable
internal fun ObjectivesCompactBand(
    progressPercent: Int,
    current: Int,
    target: Int,
    status: TeddStatus,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            text = "Avancement total des objectifs",
            style = TeddTokens.sectionTitle,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        ProgressBar(
            value = progressPercent,
            status = status,
            size = Size.LG,
            showLabel = true,
        )
        Spacer(Modifier.height(8.dp))
        // No division happens here, so a zero target just shows "0 / 0".
        Text(
            text = "$current / $target compétences validées",
            style =
                TextStyle(
                    color = TeddTokens.inkMuted,
                    fontSize = 12.sp,
                ),
        )
    }
}
