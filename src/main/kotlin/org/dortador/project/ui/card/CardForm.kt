/*
 * Renders the card editing form as a controlled view: every edit builds a new BusinessCard with
 * one field replaced and hands it to onChange, so the caller owns the draft and this code only
 * keeps the show/hide flag for link values. CardForm stacks an optional notice, three text fields
 * through CardField, one field per social kind, the fun detail field and the Save/Cancel row.
 * CardField chooses single-line or multi-line from whether a minimum height is given.
 */
package org.dortador.project.ui.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dortador.project.card.BusinessCard
import org.dortador.project.card.SocialKind
import org.dortador.project.card.SocialLink
import org.dortador.project.card.TeddShare
import org.dortador.project.ui.DevIcon
import org.dortador.project.ui.SoftCloudBlue
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddMask
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddText
import org.dortador.project.ui.TeddType

/**
 * Le formulaire d'édition de la carte : pseudo, accroche, bio, liens sociaux
 * et détail fun, avec les boutons Enregistrer et Annuler.
 */
@Composable
private fun CardForm(
  card: BusinessCard,
  onChange: (BusinessCard) -> Unit,
  dirty: Boolean,
  newerArrived: Boolean,
  onSave: () -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
) {
  TeddCard(modifier = modifier.fillMaxWidth(), title = "Tes informations") {
    // The notice button calls onSave, the same callback as Enregistrer, and unlike it is not gated
    // by dirty.
    if (newerArrived) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        TeddText(
          text = "Le pseudo a changé à l'accueil.",
          modifier = Modifier.weight(1f),
          style = TeddType.caption,
          color = SoftCloudBlue,
        )
        Spacer(Modifier.width(TeddSpace.s2))
        TeddButton("Tenir compte", onClick = onSave, kind = TeddButtonKind.Ghost)
      }
    }

    // Nothing is trimmed or validated here; each keystroke emits a full copy of the card.
    CardField(
        value = card.nickname,
        onValueChange = { onChange(card.copy(nickname = it)) },
        label = "Pseudo",
        capital = KeyboardCapitalization.Words,
    )
    CardField(
        value = card.tagline,
        onValueChange = { onChange(card.copy(tagline = it)) },
        label = "Entretoile",
        placeholder = "Ourse joueuse, Grenoble",
    )
    // Passing minHeight makes this the only multi-line CardField, at least 92dp tall.
    CardField(value = card.bio, onValueChange = { onChange(card.copy(bio = it)) }, label = "Bio", minHeight = 92.dp)

    // Les valeurs des liens sont masquées, mais conservées dans le draft tant que l'on reste ici.
    var showValues by remember { mutableStateOf(false) }
    TeddText(text = "Liens sociaux", style = TeddType.caption, color = SoftCloudBlue)
    // One field per SocialKind entry in declaration order, whatever links the card holds; a kind
    // absent from card.links shows an empty link from SocialLink.of that is only added once text
    // is typed.
    SocialKind.entries.forEach { kind ->
      val others = card.links.filter { it.kind != kind.key }
      val link = card.links.firstOrNull { it.kind == kind.key } ?: SocialLink.of(kind.key, "")
      TeddField(
          value = link.value,
          onValueChange = { v ->
            val updated =
                if (v.isBlank()) others
                else others + link.copy(value = v)
            onChange(card.copy(links = updated))
          },
          label = kind.label,
          placeholder = kind.placeholder,
          leading = { DevIcon(kind.icon, size = 14) },
          mask = TeddMask.value(reveal = showValues) { showValues = !showValues },
          singleLine = true,
      )
    }

    TeddField(
        value = card.fact,
        onValueChange = { onChange(card.copy(fact = it)) },
        label = "Détail fun",
        placeholder = "Un détail fun…",
    )

    // Save/Cancel toujours visibles : "Annuler" rend le draft, ce qui
    // ferme l'éditeur (voir CardScreen).
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Save stays disabled until the caller reports the draft as dirty.
      TeddButton(
          "Enregistrer",
          onClick = onSave,
          modifier = Modifier.weight(1f),
          kind = TeddButtonKind.Primary,
          enabled = dirty,
      )
      Spacer(Modifier.width(TeddSpace.s2))
      TeddButton("Annuler", onClick = onCancel, modifier = Modifier.weight(1f), kind = TeddButtonKind.Secondary)
    }
  }
}

@Composable
private fun CardField(
  value: String,
  onValueChange: (String) -> Unit,
  label: String,
  placeholder: String? = null,
  capital: KeyboardCapitalization = KeyboardCapitalization.None,
  minHeight: androidx.compose.ui.unit.Dp? = null,
) {
  // The height floor is applied only when minHeight is given; otherwise the field just fills the
  // width.
  val mod =
    if (minHeight != null) Modifier.fillMaxWidth().heightIn(min = minHeight) else Modifier.fillMaxWidth()
  TeddField(
    value = value,
    onValueChange = onValueChange,
    modifier = mod,
    label = label,
    placeholder = placeholder,
    singleLine = minHeight == null,
    keyboardOptions = KeyboardOptions(capitalization = capital),
  )
}
