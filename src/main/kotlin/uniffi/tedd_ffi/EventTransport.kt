package uniffi.tedd_ffi

public interface EventTransport {

    /**
     * Publishes a batch of event envelopes through the native transport.
     */
    public fun publish(envelopes: List<String>): List<String>

    /**
     * Fetches envelopes that come after the given cursor.
     */
    public fun fetchAfter(after: ULong): List<String>

    /**
     * An empty companion lets callers attach extension members.
     */
    public companion object
}
