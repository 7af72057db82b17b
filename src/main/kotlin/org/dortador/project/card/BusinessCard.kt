package org.dortador.project.card

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.dortador.project.db.repo.PreferencesRepository

/**
 * Carte de visite numérique. Sérialisée en JSON ; tous les champs ont des défauts pour décoder
 * sans erreur les fiches incomplètes.
 * [links] : URLs séparées par virgules ou retours à la ligne.
 */
@Serializable
data class BusinessCard(
    val name: String = "",
    val title: String = "",
    val organization: String = "",
    val tagline: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val location: String = "",
    val links: String = "",
) {
    /** Les liens individuels, une URL par entrée. */
    val linkList: List<String>
        get() = links.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** Vrai si la carte ne contient rien. */
    val isEmpty: Boolean
        get() = listOf(name, title, organization, tagline, phone, email, website, location, links).all { it.isBlank() }

    @JvmName("isEmptyCard")
    fun isEmpty(): Boolean = isEmpty

    /** Ligne intitulé : « Titre · Organisation ». */
    val headline: String
        get() = listOf(title.trim(), organization.trim()).filter { it.isNotEmpty() }.joinToString(" · ")

    /** Donnée vCard 3.0. */
    fun toVCard(): String = buildString {
        append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
        appendLine("FN", name)
        if (name.isNotBlank()) {
            val n = name.trim()
            // The last word becomes the family name and the rest the given names: "Jean Paul
            // Martin" gives "N:Martin;Jean Paul". A single word gives "N:Cher;".
            append("N:").append(n.substringAfterLast(' ').escape())
            append(';').append(n.substringBeforeLast(' ', "").escape()).append("\r\n")
        }
        appendLine("TITLE", title)
        appendLine("ORG", organization)
        appendLine("TEL;TYPE=CELL", phone)
        appendLine("EMAIL", email)
        appendLine("URL", website)
        linkList.forEach { appendLine("URL", it) }
        // The location goes in the fourth of the seven ADR components (locality). The escaping
        // does not touch ';', so the component layout is kept.
        appendLine("ADR", location.trim().takeIf { it.isNotEmpty() }?.let { ";;;$it;;;" }.orEmpty())
        appendLine("NOTE", tagline)
        append("END:VCARD\r\n")
    }

    /** Version texte de la carte, une information par ligne. */
    fun toShareText(): String = buildString {
        name.takeIf { it.isNotBlank() }?.let { appendLine(it.trim()) }
        headline.takeIf { it.isNotEmpty() }?.let { appendLine(it) }
        tagline.takeIf { it.isNotBlank() }?.let { appendLine(it.trim()) }
        // Ligne vide entre l'en-tête et les coordonnées
        if (isNotEmpty()) appendLine()
        phone.takeIf { it.isNotBlank() }?.let { appendLine("Tél. : ${it.trim()}") }
        email.takeIf { it.isNotBlank() }?.let { appendLine("E-mail : ${it.trim()}") }
        website.takeIf { it.isNotBlank() }?.let { appendLine("Site : ${it.trim()}") }
        location.takeIf { it.isNotBlank() }?.let { appendLine("Ville : ${it.trim()}") }
        linkList.forEach { appendLine(it) }
    }.trim()

    /**
     * Blank fields emit no property line at all. Each property line ends in CRLF.
     */
    private fun StringBuilder.appendLine(key: String, value: String) {
        if (value.isNotBlank()) append(key).append(':').append(value.trim().escape()).append("\r\n")
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards are not doubled again: "a,b"
     * becomes "a\,b".
     */
    private fun String.escape(): String =
        replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,")

    companion object {
        /** Clé de préférence où la fiche (JSON) est persistée. */
        const val PREF_KEY = "business_card"

        // Extra JSON keys are ignored and missing ones take their defaults.
        private val json = Json { ignoreUnknownKeys = true }

        /** Désérialise. Si le texte n'est pas un JSON valide, la valeur brute devient l'accroche,
         *  pour que rien ne soit perdu. */
        fun decode(raw: String?): BusinessCard {
            // Null or whitespace-only input gives an empty card, not a tagline.
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return BusinessCard()
            return runCatching { json.decodeFromString(serializer(), text) }
                .getOrElse { BusinessCard(tagline = text) }
        }

        fun encode(card: BusinessCard): String = json.encodeToString(BusinessCard.serializer(), card)

        /** Lit la fiche dans les préférences ; carte vide si absente. */
        suspend fun loadLegacy(prefs: PreferencesRepository): BusinessCard = decode(prefs.get(PREF_KEY))
    }
}
