/*
 * Copies each emitted notebook list onto the model's notebooks field, replacing the previous list.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Notebook
import kotlinx.coroutines.flow.FlowCollector

private class NotebooksCollector(private val model: MindMapModel) : FlowCollector<List<Notebook>> {
    override suspend fun emit(value: List<Notebook>) {
        model.notebooks = value
    }
}
