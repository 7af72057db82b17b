package org.dortador.project.ui

/** Amount size scale. Independent from [TeddButtonSize]. */
enum class TeddAmountSize { Sm, Md, Lg }
