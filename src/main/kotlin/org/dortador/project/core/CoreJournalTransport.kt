package org.dortador.project.core

/**
 * Transport du journal du cœur : publier des enveloppes et lire ce qui a été
 * publié après un curseur.
 */
interface CoreJournalTransport {
    /** Prépare le cœur avant l'échange ; sans effet par défaut. */
    suspend fun prepare(core: TeddCoreBridge) {}

    /** Appelé après un cycle ; sans effet par défaut. */
    suspend fun afterCycle() {}

    /** Publie des enveloppes et retourne la liste renvoyée par le transport. */
    suspend fun publish(envelopes: List<String>): List<String>

    /** Lit les enveloppes publiées après le curseur donné. */
    suspend fun fetchAfter(after: Long): List<String>
}
