/*
 * Holds the chosen toy connector with its lists of known and excluded toys.
 */
package uniffi.drop_ffi

data class FfiToyConfig(
    var `connector`: FfiToyConnector,
    var `known`: List<FfiKnownToy>,
    var `exclude`: List<FfiToyExclude>,
) {
    companion object
}
