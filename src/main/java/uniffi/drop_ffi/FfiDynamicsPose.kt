/*
 * Bundles a mutable pose: a source rectangle, a position, a scale on each axis, a rotation, an
 * opacity and a list of tint floats.
 */
package uniffi.drop_ffi

data class FfiDynamicsPose (
    var `source`: FfiRect, 
    var `x`: kotlin.Float, 
    var `y`: kotlin.Float, 
    var `scaleX`: kotlin.Float, 
    var `scaleY`: kotlin.Float, 
    var `rotation`: kotlin.Float, 
    var `opacity`: kotlin.Float, 
    var `tint`: List<kotlin.Float>
) {
    companion object
}
