package org.dortador.project.ui.card

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import org.dortador.project.ui.TeddSnackbarState

/**
 * Capture la carte en image et la passe à `shareImage`. Le snackbar affiche le
 * message renvoyé s'il y en a un, ou un message d'erreur en cas d'échec.
 */
internal suspend fun shareCardImage(
  shareImage: suspend (String, ImageBitmap) -> String?,
  picture: GraphicsLayer,
  snackbar: TeddSnackbarState,
) {
  // The image capture runs inside runCatching, so a capture error shows the failure message too.
  val result = runCatching { shareImage("carte-de-visite.png", picture.toImageBitmap()) }
  // A successful null result shows no snackbar at all.
  result.getOrNull()?.let { snackbar.show(it) }
  if (result.isFailure) snackbar.show("L'image n'a pas pu être créée")
}
