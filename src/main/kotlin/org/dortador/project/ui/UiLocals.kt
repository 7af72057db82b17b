/*
 * Declares a composition-local flag that reads false unless a provider above sets it.
 */
package org.dortador.project.ui

import androidx.compose.runtime.compositionLocalOf

val LocalUseFullScreenForm = compositionLocalOf { false }
