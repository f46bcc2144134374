/*
 * Pairs two unsigned 64-bit values, instance and fire, in a mutable data class.
 */
package uniffi.drop_ffi

data class FfiFireInstance (
    var instance: ULong, 
    var fire: ULong
) {
    companion object
}
