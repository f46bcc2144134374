package uniffi.drop_ffi

/**
 * Which toy path is active.
 */
sealed class FfiToyConnector {
    /** Connect to an Intiface server at this url. */
    data class Intiface(
        val `url`: kotlin.String,
    ) : FfiToyConnector() {
        companion object
    }
    
    /**
     * Builtin and Off are singletons carrying no data.
     */
    object Builtin : FfiToyConnector()
    
    object Off : FfiToyConnector()
    
    /** Simulated device on the given port. */
    data class Sim(
        val `port`: kotlin.UShort,
    ) : FfiToyConnector() {
        /**
         * UShort keeps the port within 0 to 65535.
         */
        companion object
    }

    companion object
}
