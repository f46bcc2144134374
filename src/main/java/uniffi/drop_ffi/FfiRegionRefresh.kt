package uniffi.drop_ffi

/**
 * A region to refresh for one instance.
 */
public data class FfiRegionRefresh (
    var `instance`: kotlin.ULong, 
    var `region`: FfiRect
) {
    /**
     * An empty companion still lets extension functions be called on FfiRegionRefresh itself.
     */
    public companion object
}
