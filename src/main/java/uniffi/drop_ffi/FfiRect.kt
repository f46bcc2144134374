/*
 * Holds four mutable float values x, y, w and h in one data class.
 */
package uniffi.drop_ffi

public data class FfiRect (
    var `x`: kotlin.Float, 
    var `y`: kotlin.Float, 
    var `w`: kotlin.Float, 
    var `h`: kotlin.Float
) {
    public companion object
}
