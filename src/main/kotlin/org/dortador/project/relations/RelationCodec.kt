/*
 * Serializes a RelationData record to JSON and seals it with VaultCipher under a given key; open
 * reverses both steps, returning null when either step fails.
 */
package org.dortador.project.relations

import kotlinx.serialization.json.Json
import org.dortador.project.vault.VaultCipher

/** Codec JSON + scellement d'une fiche relationnelle avec la clé donnée. */
object RelationCodec {
  fun seal(key: String, data: RelationData): String =
      VaultCipher.seal(key, json.encodeToString(RelationData.serializer(), data))

  fun open(key: String, payload: String): RelationData? {
    val text = VaultCipher.open(key, payload) ?: return null
    // A payload that unseals but fails to decode also yields null rather than throwing.
    return runCatching {
          json.decodeFromString(RelationData.serializer(), text)
        }
        .getOrNull()
  }

  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    classDiscriminator = "k"
  }
}
