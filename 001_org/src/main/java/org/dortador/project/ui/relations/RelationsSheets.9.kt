package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.dortador.project.relations.LinkData
import org.dortador.project.relations.LinkType
import org.dortador.project.relations.Opened
import org.dortador.project.relations.PersonData
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// ---------------------------------------------------------------------------
// Shared primitives
// ---------------------------------------------------------------------------

/** Libellé du type de lien, avec la première lettre en majuscule. */
private fun LinkType.labelCap(): String =
    label.replaceFirstChar { it.uppercase() }

// ---------------------------------------------------------------------------
// Link sheet
// ---------------------------------------------------------------------------

private fun linkSheetOther(other: MutableState<String?>): String? = other.value

private fun linkSheetSetOther(other: MutableState<String?>, value: String?) {
    other.value = value
}

private fun linkSheetType(type: MutableState<LinkType>): LinkType = type.value

private fun linkSheetSetType(type: MutableState<LinkType>, value: LinkType) {
    type.value = value
}

/**
 * Picking a type only updates the state; nothing is saved until "Lier" is pressed.
 */
private fun linkSheetPickType(type: MutableState<LinkType>, picked: LinkType) {
    linkSheetSetType(type, picked)
}

/** Enregistre le lien si une autre personne est choisie, puis ferme la feuille. */
private fun linkSheetSave(
    onClose: () -> Unit,
    other: MutableState<String?>,
    ctx: RelCtx,
    target: RelSheetTarget.Link,
    type: MutableState<LinkType>,
) {
    // Saves only when another person is chosen, but onClose runs either way, so the sheet also
    // closes without saving.
    linkSheetOther(other)?.let { otherId ->
        ctx.model.save(
            ctx.vault,
            LinkData(target.personId, otherId, linkSheetType(type).key),
        )
    }
    onClose()
}

@Composable
private fun ColumnScope.linkSheetContent(
    others: List<Opened>,
    other: MutableState<String?>,
    type: MutableState<LinkType>,
    person: Opened,
    otherName: String,
    ctx: RelCtx,
    target: RelSheetTarget.Link,
    onClose: () -> Unit,
) {
    Choice(
        "Avec qui",
        options = others,
        selected = others.firstOrNull { it.id == linkSheetOther(other) } ?: others.first(),
        text = { linkSheetOpenedText(it) },
        onPick = { linkSheetPickOther(other, it) },
    )
    Choice(
        "Quel lien",
        options = LinkType.entries,
        selected = linkSheetType(type),
        text = { it.labelCap() },
        onPick = { linkSheetPickType(type, it) },
    )
    // Requires person.data to be PersonData; any other type throws a ClassCastException here.
    val name = (person.data as PersonData).name
    // Introduced has its own wording; every other type places its label between the two names.
    val sentence = if (linkSheetType(type) == LinkType.Introduced) {
        "$name m'a présenté $otherName."
    } else {
        "$name est ${linkSheetType(type).label} $otherName."
    }
    Text(sentence, style = TeddType.body, color = TeddTokens.inkMuted)
    Row {
        Box(modifier = Modifier.weight(1f))
        // Stays disabled until another person is picked, even while the list shows its first
        // option, which matches the null check in linkSheetSave.
        TeddButton(
            "Lier",
            onClick = { linkSheetSave(onClose, other, ctx, target, type) },
            kind = TeddButtonKind.Primary,
            enabled = linkSheetOther(other) != null,
        )
    }
}

// ---------------------------------------------------------------------------
// Protect sheet
// ---------------------------------------------------------------------------

private fun protectSheetPassphraseChanged(passphrase: MutableState<String>, text: String) {
    protectSheetSetPassphrase(passphrase, text)
}

private fun protectSheetConfirmChanged(confirm: MutableState<String>, text: String) {
    protectSheetSetConfirm(confirm, text)
}
