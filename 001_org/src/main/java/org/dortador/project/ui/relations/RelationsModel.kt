package org.dortador.project.ui.relations

/** Registers [key] for [vaultId] in [RelationSession]. */
fun openRelationsForPreview(vaultId: String, key: String) {
    // Overwrites any earlier key, so each vault keeps only one pending key.
    RelationSession.keys[vaultId] = key
}
