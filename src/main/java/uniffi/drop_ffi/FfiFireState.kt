/*
 * Groups nextFire with a liveFires list and FfiFireInstance pairs; every field is a reassignable
 * var.
 */
package uniffi.drop_ffi

data class FfiFireState (
    var nextFire: ULong, 
    var liveFires: List<ULong>, 
    var instances: List<FfiFireInstance>
) {
    companion object
}
