package org.dortador.project.ui.notes

/** Type de préfixe de ligne Markdown. */
enum class MdLine { H1, H2, H3, Bullet, Numbered, Task, Quote }
