/*
 * Four levels declared Ok, Info, Warning, Danger, and their ordinals follow that order.
 */
package org.dortador.project.ui.backup

enum class BackupGapLevel { Ok, Info, Warning, Danger }
