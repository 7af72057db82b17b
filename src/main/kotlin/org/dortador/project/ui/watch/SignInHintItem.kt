package org.dortador.project.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import androidx.compose.ui.text.style.TextAlign

/**
 * Invito a collegare l'orologio al server.
 */
internal val signInHintItem: @Composable LazyItemScope.() -> Unit = {
  Text(
    text =
      "Connecte la montre à ton serveur dortaDor : elle suivra tes autres appareils.",
    style = TeddType.caption,
    color = TeddTokens.inkMuted,
    textAlign = TextAlign.Center,
  )
}
