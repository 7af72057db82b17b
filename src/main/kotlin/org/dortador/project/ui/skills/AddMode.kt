package org.dortador.project.ui.skills

/** The ways to add a skill — link, text, or file. */
enum class AddMode { Link, Text, File }
