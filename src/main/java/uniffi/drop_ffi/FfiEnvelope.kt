/*
 * Pairs an attack value and a decay value, both stored as unsigned 64-bit integers.
 */
package uniffi.drop_ffi

data class FfiEnvelope (
    var `attackMs`: kotlin.ULong, 
    var `decayMs`: kotlin.ULong
) {
    companion object
}
