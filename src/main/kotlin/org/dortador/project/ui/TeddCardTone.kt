package org.dortador.project.ui

/** Card background tone. */
enum class TeddCardTone { Default, Sunken, Ink }
