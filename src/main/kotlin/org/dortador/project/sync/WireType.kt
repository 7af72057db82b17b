package org.dortador.project.sync

/** The wire JSON type of a field. */
enum class WireType { Uuid, Text, Int, Bool, Instant, Date, Json }
