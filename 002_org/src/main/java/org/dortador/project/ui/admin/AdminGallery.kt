package org.dortador.project.ui.admin

import org.jetbrains.compose.resources.decodeToImageBitmap
import org.dortador.project.server.ServerSiteFile

/**
 * A failed load or decode returns null, as does missing bytes.
 */
private suspend fun loadThumb(model: AdminModel, file: ServerSiteFile) = runCatching { model.galleryBytes(file)?.decodeToImageBitmap() }.getOrNull()
