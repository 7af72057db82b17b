package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerAccount
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// ---------------- Tableau des comptes ----------------

/** Cellule "Compte" : e-mail + date de création ; tag « supra_user » et « toi ». */
@Composable
private fun AccountNameColumn(a: ServerAccount, isSelf: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
            // Clipping the e-mail to one line with an ellipsis keeps a long address from pushing
            // the tags onto a new line.
            Text(a.email, style = TeddType.bodyStrong, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The tag appears only when role equals "supra_user" exactly; any other role string,
            // including a different case, shows no tag.
            if (a.role == "supra_user") TeddTag("supra_user", tone = TeddTagTone.Public, icon = "globe")
            // isSelf comes from the caller; this cell does not compare accounts itself.
            if (isSelf) TeddTag("toi", tone = TeddTagTone.Outline)
        }
        Text("créé le ${formatDay(a.created_at_ms)}", style = TeddType.caption, color = TeddTokens.inkMuted)
    }
}

/** Cellule "Appareils". */
@Composable
private fun DevicesCell(a: ServerAccount) = MonoCell("${a.devices}")

/** Cellule "Stockage" : utilisé sur limite. */
@Composable
private fun StorageCell(a: ServerAccount) {
    // Both sides go through formatBytes, so used and limit read in the same style.
    MonoCell("${formatBytes(a.storage_used_bytes)} sur ${formatBytes(a.storage_limit_bytes)}")
}

/** Cellule "Activité" : dernière activité du compte, sur une ligne. */
@Composable
private fun ActivityCell(a: ServerAccount) {
    val last = lastActivity(a.last_seen_ms)
    Text(last, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
