package org.dortador.project.resources

object ResourceRules {

    const val MAX_PER_SKILL = 300

    const val CHECK_SERVER_ABOVE = 280

    const val TITLE_MAX = 200

    /** Max characters of a title guessed from a text body. */
    const val TITLE_PREFILL = 80

    const val URL_MAX = 2048

    const val BODY_MAX = 100_000

    const val PURGE_DAYS = 90

    /** Bytes in a megabyte (Mo). */
    private const val MO = 1_048_576L

    /** Largest file cap plus one byte, so "too large by one byte" is
     *  distinguishable from "exactly at the cap". */
    const val READ_LIMIT = (20 * MO).toInt() + 1

    class FileKind(
        val format: String,
        val label: String,
        val extensions: List<String>,
        val mimes: List<String>,
        val maxBytes: Long,
    )

    val FILE_KINDS = listOf(
        FileKind("pdf", "PDF", listOf("pdf"), listOf("application/pdf"), 20 * MO),
        FileKind(
            "word", "Word", listOf("docx"),
            listOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            20 * MO,
        ),
        FileKind("image", "Image", listOf("png", "jpg", "jpeg", "webp"), listOf("image/png", "image/jpeg", "image/webp"), 10 * MO),
        FileKind("csv", "CSV", listOf("csv"), listOf("text/csv"), 5 * MO),
        FileKind("markdown", "Markdown", listOf("md", "markdown"), listOf("text/markdown"), 2 * MO),
        FileKind("text", "Texte", listOf("txt"), listOf("text/plain"), 2 * MO),
        FileKind("html", "Page web", listOf("html", "htm"), listOf("text/html"), 5 * MO),
    )

    /** Every extension of [FILE_KINDS]; [fileProblem] stays the judge. */
    val FILE_EXTENSIONS: List<String> = FILE_KINDS.flatMap { it.extensions }

    /**
     * Neutral label of the resource: its kind, and its origin when that adds
     * an information.
     */
    fun formatLabel(origin: String, format: String): String = when {
        // The link and pdf case must come before the bare link case. Unknown origins fall back to
        // the kind label, or to the raw format.
        origin == "link" && format == "pdf" -> "Lien · PDF"
        origin == "link" -> "Lien"
        origin == "text" && format == "markdown" -> "Texte · Markdown"
        origin == "text" -> "Texte"
        else -> FILE_KINDS.firstOrNull { it.format == format }?.label ?: format
    }

    /**
     * A name with no dot gives "". "Report.PDF" gives "pdf", and ".gitignore" gives "gitignore".
     */
    fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    fun kindOf(fileName: String): FileKind? {
        val ext = extensionOf(fileName)
        return FILE_KINDS.firstOrNull { ext in it.extensions }
    }

    /** The mime to declare: images by their extension, other kinds their first mime. */
    fun mimeOf(kind: FileKind, fileName: String): String = when {
        // The image kind lists several mimes, so its mime is picked by extension. Any other image
        // extension, jpg or jpeg, becomes image/jpeg.
        kind.format != "image" -> kind.mimes.first()
        else -> when (extensionOf(fileName)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /** Link title guess from the host. */
    fun titleForLink(url: String): String {
        // Host only: userinfo and port are dropped. `@` after the first `/` is path, not host.
        val host = url.trim()
            .substringAfter("://", "")
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@').substringBefore(':')
        return host.lowercase().removePrefix("www.")
    }

    /** First-line guess for pasted text, bounded by [TITLE_PREFILL].
     *  Markdown heading signs go. */
    fun titleForText(body: String): String {
        val line = body.lineSequence()
            .map(String::trim)
            .firstOrNull(String::isNotEmpty)
            ?: return ""
        // All leading '#' are stripped, so "### Plan" gives "Plan" and "#tag" gives "tag".
        return cut(line.trimStart('#').trim(), TITLE_PREFILL)
    }

    /**
     * File name guess for the title: path and extension off, clamped to
     * [TITLE_MAX].
     */
    fun titleForFile(fileName: String): String {
        // Both '/' and '\' separators are cut, so names from either path style reduce to their
        // base.
        val base = fileName.substringAfterLast('/').substringAfterLast('\\')
        // A leading dot is part of the name (".gitignore"), not an extension.
        val stem = if ('.' in base && !base.startsWith('.')) base.substringBeforeLast('.') else base
        return cut(stem.trim(), TITLE_MAX)
    }

    /**
     * Length is measured in UTF-16 units, not code points as in titleProblem, so a cut title may
     * hold fewer than max visible characters.
     */
    private fun cut(text: String, max: Int): String {
        if (text.length <= max) return text
        var end = max
        // Here end equals max, so a high surrogate at end - 1 would lose its low half; with max 80
        // such a pair is dropped whole and 79 units remain.
        if (Character.isHighSurrogate(text[end - 1])) end-- // never split a pair
        return text.substring(0, end).trimEnd()
    }

    /** Sniffs markdown cues on the first non-empty line of pasted text. */
    fun looksLikeMarkdown(body: String): Boolean {
        val first = body.lineSequence().map(String::trimStart).firstOrNull(String::isNotEmpty)
            ?: return false
        // Headings need a space after the signs, so "#tag" does not count as markdown.
        return first.startsWith("# ") || first.startsWith("## ") || first.startsWith("```") ||
            first.startsWith("- ") || first.startsWith("* ") || first.startsWith("> ")
    }

    /**
     * A blank title is caught first. The length rule applies to the trimmed title.
     */
    fun titleProblem(title: String): String? = when {
        title.isBlank() -> "Donne un titre à la ressource."
        // Counted in code points, not UTF-16 units.
        title.trim().codePointCount() > TITLE_MAX -> "Le titre fait au plus $TITLE_MAX caractères."
        else -> null
    }

    /**
     * Only the trimmed address is checked, so outer spaces pass but inner spaces are refused.
     */
    fun urlProblem(url: String): String? = when {
        url.isBlank() -> "Colle l'adresse du lien."
        // urlKey is the authority: the very rule the dedup compares with.
        urlKey(url.trim()) != null -> null
        else -> "L'adresse doit commencer par http:// ou https://, sans espace, et faire au plus 2048 caractères."
    }

    fun bodyProblem(body: String): String? = when {
        body.isBlank() -> "Le texte est vide."
        // The body is counted untrimmed, so surrounding whitespace counts toward BODY_MAX.
        body.codePointCount() > BODY_MAX -> "Le texte fait au plus 100 000 caractères."
        else -> null
    }

    // Counts code points; a lone surrogate counts as one.
    private fun String.codePointCount(): Int {
        var n = 0
        var i = 0
        while (i < length) {
            // A pair advances by two but counts once: "a😀" is 3 units and 2 code points.
            i += if (Character.isHighSurrogate(this[i]) && i + 1 < length && Character.isLowSurrogate(this[i + 1])) 2 else 1
            n++
        }
        return n
    }

    /**
     * The file-load rules: known extension, non-empty, within its kind's cap,
     * content that matches the extension.
     */
    fun fileProblem(fileName: String, bytes: ByteArray): String? {
        val kind = kindOf(fileName) ?: return "Ce type de fichier n'est pas accepté. " +
            "Formats possibles : PDF, Word (.docx), image (PNG, JPEG, WebP), CSV, Markdown, texte, page web."
        return when {
            bytes.isEmpty() -> "Le fichier est vide."
            // The caps are whole megabytes, so this integer division is exact, for example 20 Mo
            // for PDF.
            bytes.size > kind.maxBytes -> "Un fichier ${kind.label} fait au plus ${kind.maxBytes / MO} Mo."
            // Text-shaped kinds always pass this check.
            !looksLike(kind.format, bytes) -> "Le contenu du fichier ne correspond pas à son extension .${extensionOf(fileName)}."
            else -> null
        }
    }

    /** Magic-byte sniff per format. */
    private fun looksLike(format: String, b: ByteArray): Boolean = when (format) {
        "pdf" -> b.size > 4 && b.decodeToString(0, 4) == "%PDF"

        // docx is a zip container, which starts with "PK".
        "word" -> b.size > 3 && b[0] == 0x50.toByte() && b[1] == 0x4B.toByte()

        "image" -> imageType(b) != null

        // Text-shaped formats have no magic number.
        else -> true
    }

    private fun imageType(b: ByteArray): String? = when {
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
        b.size > 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() && b[2] == 0x4E.toByte() && b[3] == 0x47.toByte() -> "image/png"
        // The "WEBP" tag sits at bytes 8 to 11, so at least 13 bytes are required.
        b.size > 12 && b.decodeToString(0, 4) == "RIFF" && b.decodeToString(8, 12) == "WEBP" -> "image/webp"
        else -> null
    }

    /**
     * The dedup key: scheme and host lower-cased, path and query kept as
     * written, fragment dropped. Null when the address is not a valid
     * http(s) link without whitespace, within [URL_MAX].
     */
    fun urlKey(url: String): String? {
        // The URL_MAX limit counts UTF-16 units of the raw string.
        if (url.isEmpty() || url.length > URL_MAX || url.any(Char::isWhitespace)) return null
        val sep = url.indexOf("://")
        // Rejects both a missing "://" and an empty scheme, as in "://host".
        if (sep <= 0) return null
        val scheme = url.substring(0, sep).lowercase()
        if (scheme != "http" && scheme != "https") return null
        // Fragment is not a resource boundary.
        val rest = url.substring(sep + 3).substringBefore('#')
        val end = rest.indexOfFirst { it == '/' || it == '?' }.let { if (it < 0) rest.length else it }
        val host = rest.take(end)
        if (host.isEmpty()) return null
        // Verbatim tail, not parsed. userinfo stays in the first segment:
        // "https://u@h/p" and "https://h/p" are two keys.
        return "$scheme://${host.lowercase()}${rest.substring(end)}"
    }

    /** Where a resource stands. */
    enum class State { Refused, Uploading, Pending, Indexing, Ready, RefreshFailed, Failed }

    /** Derives a resource's state from its facts. */
    fun stateOf(origin: String, indexStatus: String?, refreshError: String?, pushError: String?, fileUploaded: Boolean?): State = when {
        // Order matters. A push error wins over everything, and a file not yet uploaded hides any
        // index status.
        pushError != null -> State.Refused
        // A null fileUploaded counts as not uploaded.
        origin == "file" && fileUploaded != true -> State.Uploading
        // RefreshFailed needs a ready index. A refresh error on any other status falls through to
        // that status.
        indexStatus == "ready" && refreshError != null -> State.RefreshFailed
        indexStatus == "ready" -> State.Ready
        indexStatus == "indexing" -> State.Indexing
        indexStatus == "failed" -> State.Failed
        else -> State.Pending
    }

    fun stateLabel(state: State): String = when (state) {
        State.Refused -> "Refusée"
        State.Uploading -> "Envoi en cours"
        State.Pending -> "En attente"
        State.Indexing -> "Analyse en cours"
        State.Ready -> "Prête"
        State.RefreshFailed -> "Actualisation impossible"
        State.Failed -> "Échec"
    }

    /** Server index error code to reader sentence. */
    fun indexErrorMessage(code: String?): String = when (code) {
        "fetch_blocked" -> "Ce lien vise une adresse interdite, par exemple une adresse privée."
        "fetch_failed" -> "Le lien ne répond pas ou renvoie une erreur."
        "too_large" -> "Le contenu dépasse la taille permise."
        "timeout" -> "L'analyse a pris trop de temps."
        "unsupported_content" -> "Le contenu ne correspond pas au format annoncé."
        "extraction_failed" -> "Le fichier est illisible ou abîmé."
        "too_many_pages" -> "Le PDF a trop de pages : 300 au plus, 20 s'il est scanné."
        "too_many_rows" -> "Le fichier CSV a plus de 10 000 lignes."
        "upload_missing" -> "Le fichier n'a pas été envoyé dans les 7 jours."
        "empty_content" -> "Aucun texte exploitable n'a été trouvé."
        // A null code gets the generic sentence with no code in brackets.
        null -> "L'analyse a échoué."
        else -> "L'analyse a échoué ($code)."
    }

    /** Reindex refusal code to reader sentence. */
    fun reindexMessage(code: String): String = when (code) {
        "too_soon" -> "Déjà relancée il y a moins d'une heure. Réessaie plus tard."
        "already_pending" -> "Une analyse est déjà en attente ou en cours."
        "not_uploaded" -> "Le fichier n'est pas encore envoyé : l'analyse partira ensuite."
        "not_found" -> "Le serveur ne connaît pas encore cette ressource : attends la synchronisation."
        else -> "Impossible de relancer l'analyse pour l'instant."
    }

    fun refusalMessage(reason: String?): String = when (reason) {
        "quota_exceeded" -> "La compétence a déjà $MAX_PER_SKILL ressources. Supprime-en une pour en ajouter."
        "duplicate" -> "Cette ressource est déjà dans la compétence : le même lien, ou le même fichier."
        "missing_parent" -> "La compétence n'existe plus sur le serveur."
        else -> "Le serveur a refusé cette ressource."
    }

    /**
     * Each byte gives two lowercase hex digits, so [0x0A, 0xFF] gives "0aff".
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { it.toHexString() }
}
