package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.round
import org.dortador.project.server.ServerAccount
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

fun formatDay(epochMs: Long): String {
    val iso = TeddDates.isoFromDays((epochMs / 86_400_000L).toInt())
    // Falls back to the raw ISO day when short formatting yields null.
    return TeddDates.formatShort(iso, true) ?: iso
}

fun formatBytes(bytes: Long): String {
    val units = listOf("o", "Ko", "Mo", "Go", "To")
    var value = bytes.toDouble()
    var index = 0
    // Stops at the last unit, so very large sizes stay in "To" rather than running past the list.
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index++
    }
    // Rounds to tenths and uses a decimal comma, dropping ",0": 1536 bytes gives 15 tenths, "1,5
    // Ko"; 2048 gives "2 Ko".
    val tenths = round(value * 10).toLong()
    return if (tenths % 10L == 0L) "${tenths / 10L} ${units[index]}" else "${tenths / 10L},${tenths % 10L} ${units[index]}"
}

@Composable
fun FormError(message: String?) {
    if (message == null) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
        TeddIcon("alert", size = 16.dp, tint = TeddTokens.danger)
        Text(message, style = TeddType.caption, color = TeddTokens.danger)
    }
}

/** Saisie d’e-mail + mot de passe pour créer un compte. */
@Composable
private fun NewAccountForm(model: AdminModel) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    TeddCard(
        modifier = Modifier.widthIn(max = 520.dp),
        padding = PaddingValues(TeddSpace.S5),
        title = "Nouveau compte",
        leadingIcon = "users"
    ) {
        NewAccountFormFields(model, email, password, this)
    }
}

/** Saisie du quota de stockage (en Mo) d’un compte. */
@Composable
private fun QuotaForm(model: AdminModel, a: ServerAccount) {
    // Keyed on the account id so the field resets when another account is shown; whole Mo only, so
    // 1.5 Mo shows "1".
    val megabytes = remember(a.id) { mutableStateOf((a.storage_limit_bytes / (1024L * 1024L)).toString()) }
    // Null when the trimmed text is not an integer.
    val value = megabytes.value.trim().toLongOrNull()
    TeddCard(
        modifier = Modifier.widthIn(max = 520.dp),
        padding = PaddingValues(TeddSpace.S5),
        title = "Quota de ${a.email}",
        leadingIcon = "edit"
    ) {
        QuotaFormFields(a, megabytes, model, value, this)
    }
}
