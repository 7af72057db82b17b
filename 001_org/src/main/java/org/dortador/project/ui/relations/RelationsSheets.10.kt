package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddPasswordTransformation

/** Sheet that protects the relations with a secret passphrase, entered twice. */
@Composable
private fun ProtectSheet(ctx: RelCtx, onClose: () -> Unit) {
    // Plain remember, so both fields reset whenever the sheet leaves composition or the
    // configuration changes.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    RelSheet(onClose = onClose) {
        Text(
            "Aujourd'hui tes relations ne s'ouvrent que sur cet appareil. Avec une phrase secrète, elles" +
                " s'ouvriront aussi sur les autres, et l'app la demandera à chaque lancement. Elle n'est" +
                " écrite nulle part : perdue, tes relations ne s'ouvrent plus.",
            style = TeddType.body,
            color = TeddTokens.inkMuted,
        )
        TeddField(
            label = "Phrase secrète", value = passphrase,
            onValueChange = { passphrase = it },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = teddPasswordTransformation(),
        )
        TeddField(
            label = "Encore une fois", value = confirm,
            onValueChange = { confirm = it },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = teddPasswordTransformation(),
        )
        // Only warn once the confirmation has been started
        if (confirm.isNotEmpty() && confirm != passphrase) {
            Text("Les deux phrases ne sont pas les mêmes.", style = TeddType.caption, color = TeddTokens.danger)
        }
        Row {
            // Weighted empty box takes the free width, pushing the button to the row's end.
            Box(Modifier.weight(1f))
            TeddButton(
                if (ctx.model.busy) "Un instant…" else "Protéger",
                onClick = { ctx.model.protect(ctx.vault, passphrase, onClose) },
                kind = TeddButtonKind.Primary,
                enabled = !ctx.model.busy && passphrase.isNotEmpty() && confirm == passphrase,
            )
        }
    }
}
