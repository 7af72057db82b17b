package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_account
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable

// Account tiles
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
internal fun AccountRow(
    account: Finance_account,
    active: Boolean,
    onClick: () -> Unit,
    isDefault: Boolean = false,
    onToggleDefault: (() -> Unit)? = null,
) {
    // One shape is shared by the shadow, click surface and border so their rounded corners line
    // up.
    val tileShape = RoundedCornerShape(TeddTokens.rMd)
    // Modifier order matters: the shadow comes before the clickable fill, the border after it so
    // it draws on top, and the padding last so it sits inside the border. Inactive tiles get no
    // shadow or border.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (active) Modifier.teddCardShadow(shape = tileShape) else Modifier)
            .teddClickable(onClick, tileShape,
                if (active) TeddTokens.Surface else Color.Transparent,
                if (active) TeddTokens.Surface else TeddTokens.SurfaceSunken,
                interactionSource = null)
            .then(if (active) Modifier.border(1.dp, TeddTokens.Line, tileShape) else Modifier)
            .padding(horizontal = TeddSpace.s3, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // glyph tile
            Box(
                Modifier.size(36.dp)
                    .background(TeddTokens.SurfaceSunken, RoundedCornerShape(TeddTokens.rSm)),
                contentAlignment = Alignment.Center,
            ) { TeddIcon(account.icon, size = 18.dp, tint = TeddTokens.InkMuted) }

            // Weight takes the leftover width, so the balance keeps its full width and a long name
            // ellipsizes instead.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(7.dp).background(parseFinHex(account.color), CircleShape))
                    Text(
                        account.name, style = TeddType.label, color = TeddTokens.Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // With no bank the subtitle falls back to "Mobile money". A missing last4 leaves
                // just the bank name; bank "B" with last4 "1234" gives "B · ····1234".
                val sub = if (account.bank != null)
                    account.bank + (account.last4?.let { " · ····$it" } ?: "")
                else "Mobile money"
                Text(sub, style = TeddType.caption, color = TeddTokens.InkMuted,
                    maxLines = 1)
            }

            Text(
                money(account.balance, account.currency, signed = true),
                style = TeddType.mono.copy(fontWeight = FontWeight(500)),
                color = TeddTokens.Ink, maxLines = 1,
            )
        }

        // Ligne "défaut" : tag si c'est le compte par défaut + lien pour (dé)signer.
        if (onToggleDefault != null && active) {
            // The 48dp start inset lines up with the name column only while it equals the 36dp
            // glyph tile plus the TeddSpace.s3 row gap.
            Row(
                Modifier.padding(start = 48.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                if (isDefault) {
                    TeddTag("Compte par défaut", tone = TeddTagTone.Brand)
                }
                // The same link sets or clears the default; onToggleDefault decides which.
                Text(
                    if (isDefault) "Retirer" else "Définir par défaut",
                    style = TeddType.caption, color = TeddTokens.InkMuted,
                    modifier = Modifier.teddClickable(onToggleDefault)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
        }
    }
}
