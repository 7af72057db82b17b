package org.dortador.project.ui.wall

import com.valriza.db.Wall_card

import org.dortador.project.db.repo.Wall

/** Editable fields of a wall card. */
data class WallDraft(
    val kind: String = "idea",
    val body: String = "",
    val author: String = "",
    val source: String = "",
    val tags: String = "",
    val pinned: Boolean = false,
) {
    companion object {
        /**
         * A null author or source becomes empty; pinned is true only when the stored value is 1.
         */
        fun of(card: Wall_card) = WallDraft(
            kind = card.kind,
            body = card.body,
            author = card.author.orEmpty(),
            source = card.source.orEmpty(),
            tags = Wall.tagsOf(card).joinToString(" "),
            pinned = card.pinned == 1L,
        )

        /** Quick-capture parsing: `text — attribution` becomes a quote with its
         *  author split out when the attribution is at most 60 characters. */
        fun parse(text: String, kind: String): WallDraft {
            // The last separator wins: "a — b — c" gives body "a — b" and author "c". A separator
            // at index 0 yields no author.
            val cut = text.lastIndexOf(" — ")
            val author = if (cut > 0) text.substring(cut + 3).trim() else ""
            // The length limit applies after trimming; an empty or longer attribution keeps the
            // whole text under the given kind.
            return if (author.isNotEmpty() && author.length <= 60) {
                WallDraft(kind = "quote", body = text.substring(0, cut), author = author)
            } else {
                WallDraft(kind = kind, body = text)
            }
        }
    }
}
