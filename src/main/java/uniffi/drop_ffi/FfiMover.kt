package uniffi.drop_ffi

/**
 * A mover with its id, display name and source.
 */
public data class FfiMover (
    public var `id`: kotlin.String, 
    public var `name`: kotlin.String, 
    public var `source`: FfiMoverSource) {
    /**
     * An empty companion still lets extension functions be called on FfiMover itself.
     */
    public companion object
}
