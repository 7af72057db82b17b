/*
 * Provides four reusable composable lambdas drawing the edit, note, trash and arrow icons, each
 * passing 11.dp and a trailing dp value.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal val v2EditIcon: @Composable () -> Unit = { TeddIcon("edit", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp) }

internal val v2NoteIcon: @Composable () -> Unit = { TeddIcon("note", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp) }

/**
 * The only icon here that uses the danger token instead of inkMuted.
 */
internal val v2TrashIcon: @Composable () -> Unit = { TeddIcon("trash", Modifier, 11.dp, TeddTokens.danger, 2.dp) }

/**
 * Passes 2.4.dp as its trailing value, where the other three pass 2.dp.
 */
internal val v2ArrowIcon: @Composable () -> Unit = { TeddIcon("arrow", Modifier, 11.dp, TeddTokens.inkMuted, 2.4.dp) }
