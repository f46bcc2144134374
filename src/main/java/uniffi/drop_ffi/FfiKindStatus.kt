/*
 * Groups a toy kind with four unsigned byte values, an optional last mover and a list of movers.
 */
package uniffi.drop_ffi

public data class FfiKindStatus (
    var `kind`: FfiToyKind, 
    var `toys`: kotlin.UByte, 
    var `level`: kotlin.UByte, 
    var `live`: kotlin.UByte, 
    var `floor`: kotlin.UByte, 
    var `last`: FfiMover?, 
    var `movers`: List<FfiMover>
) {
    public companion object
}
