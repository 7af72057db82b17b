package org.dortador.project.server

import androidx.compose.runtime.staticCompositionLocalOf

/** Current server session; null unless one is provided. */
val LocalServerSession = staticCompositionLocalOf<ServerSession?> { null }
