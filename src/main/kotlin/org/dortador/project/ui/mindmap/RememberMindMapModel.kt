/*
 * Keeps one MindMapModel per composition, running its work in the composition's coroutine scope.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import org.dortador.project.db.TeddRepositories

@Composable
fun rememberMindMapModel(repos: TeddRepositories): MindMapModel {
    val scope = rememberCoroutineScope()
    // Passing a different repos instance builds a new model.
    return remember(repos) { MindMapModel(repos, scope) }
}
