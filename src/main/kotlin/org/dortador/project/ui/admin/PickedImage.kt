package org.dortador.project.ui.admin

/** Une image choisie avec son type MIME. */
class PickedImage(val bytes: ByteArray, val contentType: String)
