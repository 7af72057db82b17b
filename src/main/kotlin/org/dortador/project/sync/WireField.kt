package org.dortador.project.sync

/** One wire-visible column of an [EntityKind]. */
class WireField(val name: String, val type: WireType, val nullable: Boolean)
