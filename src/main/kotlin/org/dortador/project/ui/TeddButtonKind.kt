package org.dortador.project.ui

/** Button color variants. */
enum class TeddButtonKind { Primary, Secondary, Ghost, Publish, Danger }
