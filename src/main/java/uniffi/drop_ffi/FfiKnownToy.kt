/*
 * Pairs a toy's key and name with the list of toy kinds it carries.
 */
package uniffi.drop_ffi

public data class FfiKnownToy (
    var `key`: kotlin.String, 
    var `name`: kotlin.String, 
    var `kinds`: List<FfiToyKind>
) {
    public companion object
}
