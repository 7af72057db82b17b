package org.dortador.project.ui.mindmap

// LazyColumn content type: null for every item, so all rows share one type.
internal val NotePickerNullContentType: (Any?) -> Any? = { null }
