package org.dortador.project.ui.notes

import com.valriza.db.Note
import org.dortador.project.portfolio.export.DocBlock
import org.dortador.project.portfolio.export.PortfolioDoc
import org.dortador.project.ui.skills.parseTags

/**
 * Conversion d'une [Note] vers un document autonome :
 * - [markdown] : texte `.md` avec un titre `# …`, les tags en ligne, puis le corps ;
 * - [document] : [PortfolioDoc] contenant le corps ;
 * - [fromMarkdown] : réimport (titre = 1ʳᵉ ligne non vide `# …`, sinon nom de fichier).
 *
 * Le corps est « rendu portable » : les lignes de dessin (`ink`) et d'image (`file`) sont
 * remplacées par une note textuelle.
 */
object NoteExport {
    /** Corps portable : dessin → `*(dessin)*`, image → `*(image)*`. */
    fun portableBody(body: String): String = body.split('\n').joinToString("\n") { line ->
        when {
            // Ink is tested before file, so a line matching both becomes the drawing note.
            MarkdownEdits.inkIdOf(line) != null -> "*(dessin)*"
            MarkdownEdits.fileIdOf(line) != null -> "*(image)*"
            else -> line
        }
    }

    private fun title(note: Note) = note.title.orEmpty().ifBlank { "Sans titre" }

    /** Markdown autonome : `# Titre`, puis `#tags` en ligne si présents, puis le corps. */
    fun markdown(note: Note): String = buildString {
        append("# ").append(title(note)).append("\n\n")
        val tags = parseTags(note.tags)
        if (tags.isNotEmpty()) {
            append(tags.joinToString(" ") { "#$it" }).append("\n\n")
        }
        // trimEnd drops trailing blank lines and spaces, so the output ends with exactly one
        // newline.
        append(portableBody(note.body).trimEnd()).append('\n')
    }

    /** Nom de fichier sûr (caractères spéciaux remplacés, 80 caractères au plus avant l'extension). */
    fun fileName(note: Note, extension: String): String {
        // Separators, wildcards, quotes, pipes and control whitespace become spaces, then runs
        // collapse: "a/b: c" gives "a b c".
        val base = title(note).replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ")
            .replace(Regex("\\s+"), " ").trim().take(80)
        // A title made only of replaced characters ends up blank, e.g. "///" gives "note".
        return (base.ifBlank { "note" }) + extension
    }

    /**
     * Document exportable contenant le corps en Markdown.
     * Le sous-titre agrège le nom du livre (si fourni) et les tags.
     */
    fun document(note: Note, bookName: String?, date: String): PortfolioDoc {
        val sub = listOfNotNull(
            bookName,
            parseTags(note.tags).takeIf { it.isNotEmpty() }?.joinToString(" ") { "#$it" },
        ).joinToString(" · ").ifBlank { null }
        return PortfolioDoc(
            title(note),
            sub,
            date,
            listOf(DocBlock.Markdown(portableBody(note.body))),
        )
    }

    /**
     * Réimport d'un `.md` : retourne le (titre, corps). Le titre vient de la 1ʳᵉ ligne non vide si
     * elle est un `# titre` (retirée du corps) ; sinon on retombe sur le nom de fichier sans extension.
     */
    fun fromMarkdown(fileName: String, text: String): Pair<String, String> {
        // CRLF is normalized first so the title and body carry no stray carriage returns.
        val lines = text.replace("\r\n", "\n").split('\n')
        val firstContent = lines.indexOfFirst { it.isNotBlank() }
        return if (firstContent >= 0 && lines[firstContent].startsWith("# ")) {
            val title = lines[firstContent].removePrefix("# ").trim()
            // Only leading and trailing newlines are trimmed, such as the blank line after the
            // title.
            val body = lines.drop(firstContent + 1).joinToString("\n").trim('\n')
            title to body
        } else {
            // Both separators are stripped, so "notes/a.b.md" gives "a.b".
            val title = fileName.substringAfterLast('/').substringAfterLast('\\')
                .substringBeforeLast('.').trim().ifBlank { "Note importée" }
            title to text.replace("\r\n", "\n").trim('\n')
        }
    }
}
