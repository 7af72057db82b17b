package org.dortador.project.ui.admin

/** État d'une vérification. */
enum class CheckState { Done, Warn, Missing, Optional }
