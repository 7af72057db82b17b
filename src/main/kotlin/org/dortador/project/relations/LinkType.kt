/*
 * Enumerates link kinds between two records, pairing each stored key with its display label.
 */
package org.dortador.project.relations

/** Type de lien entre deux fiches. */
enum class LinkType(val key: String, val label: String) {
  Family("family", "de la famille de"),
  Sibling("sibling", "frère ou sœur de"),
  Parent("parent", "parent de"),
  Couple("couple", "en couple avec"),
  Friend("friend", "ami de"),
  Colleague("colleague", "collègue de"),
  Introduced("introduced", "m'a présenté"),
  ;

  companion object {
    /**
     * Unknown or empty keys map to Friend, never null.
     */
    fun of(key: String): LinkType = entries.firstOrNull { it.key == key } ?: Friend
  }
}
