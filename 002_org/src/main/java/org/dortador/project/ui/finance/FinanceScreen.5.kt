package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddTokens

// Empty state for the finance screen: an icon, a title and a hint,
// and a button that creates the first account.
@Composable
private fun FinanceNoAccount(
    modifier: Modifier,
    onCreate: () -> Unit,
) = Column(
    modifier = modifier.fillMaxWidth().padding(28.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // The same rounded shape goes to clip and background, so the tinted fill and anything the icon
    // draws stay inside the tile. A 28 dp icon centred in the 56 dp tile leaves 14 dp on each
    // side.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(TeddTokens.RMd))
            .background(
                TeddTokens.limeSoft,
                shape = RoundedCornerShape(TeddTokens.RMd),
            ),
        contentAlignment = Alignment.Center,
    ) { TeddIcon(name = "wallet", size = 28.dp, tint = TeddTokens.limeStrong) }
    // Gaps of 14, 4 and 16 dp keep the title and hint together as one group, set apart from the
    // tile above and the button below.
    Spacer(Modifier.height(14.dp))
    Text(
        "Aucun compte",
        color = TeddTokens.ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Crée ton premier compte pour démarrer.",
        color = TeddTokens.inkMuted,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(16.dp))
    // The trailing lambda supplies the button's leading icon. A tap only calls the caller's
    // onCreate.
    TeddButton("Nouveau compte", onCreate, kind = TeddButtonKind.Primary, size = TeddButtonSize.Md) {
        TeddIcon(name = "plus", size = 16.dp)
    }
}
