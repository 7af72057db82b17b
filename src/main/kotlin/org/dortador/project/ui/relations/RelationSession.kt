package org.dortador.project.ui.relations

import androidx.compose.runtime.mutableStateMapOf

/** Pending intent to enter Relations on a given vault. */
object RelationSession { val keys = mutableStateMapOf<String, String>() }
