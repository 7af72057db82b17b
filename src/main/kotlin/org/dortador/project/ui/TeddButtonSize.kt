package org.dortador.project.ui

/** Button size scale. */
enum class TeddButtonSize { Sm, Md, Lg }
