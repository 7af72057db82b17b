package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddPasswordTransformation

/** Formulaire de création d'un compte ordinaire (e-mail + mdp provisoire). */
@Composable
private fun NewAccountForm(model: AdminModel) {
    // Field values live in this composable, not in the model; they survive recomposition and are
    // handed to model.create only on tap.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    TeddCard {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            Text(
                "Un compte ordinaire. Transmets-lui son mot de passe : il pourra le changer une fois connecté.",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
            TeddField(
                label = "E-mail",
                value = email,
                onValueChange = { email = it },
                placeholder = "prenom@exemple.org",
            )
            TeddField(
                label = "Mot de passe",
                value = password,
                onValueChange = { password = it },
                transformation = teddPasswordTransformation(),
            )
            FormError(model.formError)
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // Enabled only when the model is not busy, the e-mail contains an '@' and the
                // password is non-empty, so a second tap cannot start another creation while one
                // is running.
                TeddButton(
                    text = if (model.busy) "Création…" else "Créer le compte",
                    onClick = { model.create(email, password) },
                    kind = TeddButtonKind.Primary,
                    enabled = !model.busy && email.contains('@') && password.isNotEmpty(),
                )
                // Cancel only sets model.creating to false; it does not reset these fields.
                TeddButton(
                    text = "Annuler",
                    onClick = { model.creating = false },
                    kind = TeddButtonKind.Ghost,
                )
            }
        }
    }
}
