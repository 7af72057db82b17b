package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.dortador.project.server.ServerAccount
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Ne garde que les chiffres de la saisie de la limite en Mo. */
private fun onMegabytesChange(megabytes: MutableState<String>, input: String) {
    // Signs, spaces and separators are dropped, so "1 024,5" becomes "10245"; clearing the field
    // leaves an empty string.
    megabytes.value = input.filter { it.isDigit() }
}

/** Contenu de la carte du formulaire de quota : usage, saisie de la limite, erreur et actions. */
@Composable
private fun ColumnScope.QuotaFormContent(
    account: ServerAccount,
    megabytes: MutableState<String>,
    model: AdminModel,
    value: Long?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        Text(
            text = "Utilisé : ${formatBytes(account.storage_used_bytes)}.",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
        TeddField(
            label = "Limite de stockage, en Mo",
            value = megabytes.value,
            onValueChange = { onMegabytesChange(megabytes, it) },
        )
        FormError(model.formError)
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            TeddButton(
                text = "Enregistrer",
                onClick = { value?.let { model.setQuota(account, it) } },
                kind = TeddButtonKind.Primary,
                enabled = !model.busy && value != null,
            )
            TeddButton(
                text = "Annuler",
                onClick = { model.quotaOf = null },
                kind = TeddButtonKind.Ghost,
            )
        }
    }
}
