package org.dortador.project.ui

import androidx.compose.ui.graphics.Color

/**
 * Display text with an optional icon and an optional color.
 */
data class TeddMeta(
    val text: String,
    val icon: String? = null,
    val color: Color? = null
)
