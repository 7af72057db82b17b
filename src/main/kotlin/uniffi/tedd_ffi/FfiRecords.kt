package uniffi.tedd_ffi

/** Une réaction du noyau : son genre, son message et la position du fait qui l'a produite. */
public data class FfiReaction(
    var kind: String,
    var message: String,
    var offset: ULong,
) {
    public companion object
}

/** Les réactions lues après un curseur, et le curseur suivant. */
public data class FfiReactions(
    var reactions: List<FfiReaction>,
    var cursor: ULong,
) {
    public companion object
}

/** La recommandation du noyau : action, durée en minutes et libellé. */
public data class FfiRecommendation(
    var action: String,
    var minutes: UInt,
    var label: String,
) {
    public companion object
}

/** Bilan d'une synchronisation du journal. */
public data class FfiSyncReport(
    var pushed: UInt,
    var pulled: UInt,
    var pushedLocalOffset: ULong,
    var lastGlobalOffset: ULong,
) {
    public companion object
}

/** Erreur levée par le noyau (journal illisible, fait invalide, transport en échec). */
public class TeddFfiException(message: String) : kotlin.Exception(message) {
    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<TeddFfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): TeddFfiException = FfiConverterTypeTeddFfiError.lift(error_buf)
    }
}

/** Ce que le noyau offre ; [TeddCore] l'implémente sur la bibliothèque native. */
public interface TeddCoreInterface {
    public fun agentKnownStates(): ULong
    public fun appendEvent(userId: String, eventJson: String): String
    public fun appendReplica(envelopeJson: String): String
    public fun catchUp(): ULong
    public fun coreVersion(): String
    public fun eventCount(): ULong
    public fun eventsAfter(after: ULong): List<String>
    public fun leitnerIntervals(): List<UInt>
    public fun reactionsSince(cursor: ULong): FfiReactions
    public fun recommendation(timeOfDay: String, fatigue: String, focusStreak: UByte, physicalReady: Boolean): FfiRecommendation
    public fun snapshotJson(): String
    public fun synchronize(transport: EventTransport): FfiSyncReport

    public companion object
}
