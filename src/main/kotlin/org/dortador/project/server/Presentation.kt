/*
 * Plain value holder for a cover, its alt text and SEO title and description, all empty by
 * default.
 */
package org.dortador.project.server

public data class Presentation(
    val cover: String = "",
    val coverAlt: String = "",
    val seoTitle: String = "",
    val seoDescription: String = "",
)
