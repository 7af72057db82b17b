package org.dortador.project.ui.notes

/** Une part de la note en lecture : texte, dessin ou fichier. */
internal sealed interface ReadingPart {
    /**
     * start is where this text begins in the note.
     */
    class Text(val text: String, val start: Int) : ReadingPart // texte, depuis sa position de début

    class Ink(val id: String) : ReadingPart // dessin

    class File(val id: String) : ReadingPart // fichier
}
