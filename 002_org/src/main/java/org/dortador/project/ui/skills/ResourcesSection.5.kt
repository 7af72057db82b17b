package org.dortador.project.ui.skills

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
fun ResourcesSection(
    skillId: String,
    mySub: String?,
    meRole: String?,
    onToast: (String) -> Unit,
    compact: Boolean,
) {
    // The model is rebuilt only when skillId or mySub changes. A later change to meRole or onToast
    // keeps the values captured here. A null mySub is passed as an empty string.
    val model = remember(skillId, mySub) {
        // Only the "coach" and "master" roles turn this flag on; any other role, or null, leaves
        // it off.
        ResourcesModel(skillId, mySub.orEmpty(), meRole == "coach" || meRole == "master", onToast)
    }
    // This runs once per model instance, so a new skillId or mySub triggers a fresh reload.
    LaunchedEffect(model) { model.reload() }

    // Header with counter and add buttons, optional notice, item list, trash, then the open dialogs.
    val content = @Composable {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // These buttons are defined once and placed in exactly one of the two rows, depending
            // on compact.
            val addButtons = @Composable { ResourcesAddButtons(model) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("RESSOURCES", color = TeddTokens.inkMuted, style = TeddType.overline)
                Text(
                    model.counter,
                    modifier = Modifier.weight(1f).padding(start = 6.dp),
                    color = TeddTokens.inkSubtle,
                    fontSize = 11.5.sp,
                    style = TeddType.mono,
                )
                if (!compact) {
                    addButtons()
                }
            }
            // In compact mode the add buttons get their own row below the header.
            if (compact) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { addButtons() }
            }
            model.notice?.let { Notice(it, { model.notice = null }) }
            val items = model.items
            if (items.isEmpty()) {
                Text(
                    "Ajoute un cours, un article ou tes propres notes : l'assistant de la comp\u00e9tence r\u00e9pondra \u00e0 partir d'eux.",
                    color = TeddTokens.inkMuted,
                    fontSize = 14.sp,
                    style = TeddType.bodyLg,
                )
            }
            // The first and last flags tell each row its position in the list.
            items.forEachIndexed { index, item ->
                ResourceRow(model, item, index == 0, index == items.lastIndex, compact)
            }
            if (model.trash.isNotEmpty()) {
                TrashBlock(model)
            }
        }
        // A dialog is shown only while adding or renaming is non-null; setting it back to null
        // closes it.
        model.adding?.let { AddResourceDialog(model, it) }
        model.renaming?.let { RenameDialog(model, it) }
    }

    val cardModifier = Modifier.fillMaxWidth()
    if (compact) {
        // Sur mobile la section est en accordéon déroulé par défaut.
        AccordionCard(
            title = "Ressources · ${model.items.size}",
            defaultExpanded = true,
            modifier = cardModifier,
        ) { content() }
    } else {
        Card(modifier = cardModifier) { Column(Modifier.padding(18.dp)) { content() } }
    }
}

@Composable
private fun ResourcesAddButtons(model: ResourcesModel) {
    // A corner radius this large caps at half the height, giving fully rounded pill ends.
    val chipShape = RoundedCornerShape(999.dp)
    val fileLabel = "Importer un fichier"
    val noteLabel = "Créer une note"
    // Remembering the handler per model keeps the same lambda instance across recompositions.
    val addFile = remember(model) { { model.adding = AddMode.FILE; Unit } }
    val addNote = remember(model) { { model.adding = AddMode.NOTE; Unit } }
    // Secondary button: a painted surface with subtle border.
    Button(
        onClick = addFile,
        colors = ButtonDefaults.buttonColors(
            containerColor = TeddTokens.surfaceInset,
            contentColor = TeddTokens.ink,
        ),
        border = BorderStroke(1.dp, TeddTokens.line),
        shape = chipShape,
    ) { Text(fileLabel, style = TeddType.labelLg) }
    Button(
        onClick = addNote,
        colors = ButtonDefaults.buttonColors(
            containerColor = TeddTokens.surfaceInset,
            contentColor = TeddTokens.ink,
        ),
        border = BorderStroke(1.dp, TeddTokens.line),
        shape = chipShape,
    ) { Text(noteLabel, style = TeddType.labelLg) }
}
