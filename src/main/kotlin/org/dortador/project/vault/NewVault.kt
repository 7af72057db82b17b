package org.dortador.project.vault

/** A fresh vault: the random DEK [key] and that key wrapped under the passphrase KEK. */
class NewVault(val wrappedKey: String, val kdf: String, val key: String)
