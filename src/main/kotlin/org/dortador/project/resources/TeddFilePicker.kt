package org.dortador.project.resources

/**
 * Entry point for picking a file. [TeddFilePicker.pick] takes a list of MIME types and is null
 * until a picker has been set.
 */
object TeddFilePicker {
    /**
     * Callers must null-check before invoking, and the picker may itself return null.
     */
    var pick: (suspend (mimeTypes: List<String>) -> PickedFile?)? = null
}
