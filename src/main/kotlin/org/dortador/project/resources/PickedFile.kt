package org.dortador.project.resources

/** A picked file with its name and contents. */
class PickedFile(val name: String, val bytes: ByteArray)
