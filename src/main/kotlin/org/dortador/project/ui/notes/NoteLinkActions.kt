package org.dortador.project.ui.notes

// What the note editor can do with a link target: check whether it exists, and open it.
class NoteLinkActions(
    val exists: (String) -> Boolean,
    val open: (String) -> Unit,
)
