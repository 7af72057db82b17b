package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerAccount
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * One row of the account list: the email with the role and self tags, the creation and activity
 * line, the storage usage, and the account menu at the end.
 */
@Composable
private fun AccountRow(a: ServerAccount, isSelf: Boolean, model: AdminModel) {
    // The role must equal "supra_user" exactly. Any other role string shows no tag.
    val supraUser = a.role == "supra_user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = TeddSpace.s4, end = TeddSpace.s2, top = TeddSpace.s3, bottom = TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        // Weight 1f gives this column all the width the menu leaves free, so the menu always stays
        // at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // The email is held to one line and ends in an ellipsis when too long.
                Text(a.email, style = TeddType.bodyStrong, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (supraUser) {
                    TeddTag("supra_user", tone = TeddTagTone.Public, leadingIcon = "globe")
                }
                if (isSelf) {
                    TeddTag("toi", tone = TeddTagTone.Outline)
                }
            }
            // The plural "s" is added only when devices is above 1, so 0 and 1 both read
            // "appareil". For example, 1 gives "1 appareil" and 3 gives "3 appareils".
            Text(
                "créé le ${formatDay(a.created_at_ms)} · ${a.devices} appareil${if (a.devices > 1) "s" else ""}" +
                " · ${lastActivity(a.last_seen_ms)}",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
            // Storage used by the account against its storage limit.
            Text(
                "${formatBytes(a.storage_used_bytes)} sur ${formatBytes(a.storage_limit_bytes)}",
                style = TeddType.monoSm.copy(fontSize = 11.sp),
                color = TeddTokens.inkMuted,
            )
        }
        // The menu receives isSelf as well, so it can treat the viewer's own account differently.
        AccountMenu(a, isSelf, model)
    }
}
