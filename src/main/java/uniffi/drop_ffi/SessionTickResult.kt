/*
 * Mutable record pairing session JSON text with auto-off and lock-expired flags.
 */
package uniffi.drop_ffi

data class SessionTickResult(
    var `sessionJson`: kotlin.String, 
    var `autoOffFired`: kotlin.Boolean, 
    var `lockExpired`: kotlin.Boolean
) {
    companion object
}
