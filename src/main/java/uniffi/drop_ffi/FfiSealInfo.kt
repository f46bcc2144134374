package uniffi.drop_ffi

/**
 * A seal's creator id and creator name.
 */
public data class FfiSealInfo (
    public var `creatorId`: kotlin.String, 
    public var `creator`: kotlin.String) {
    /**
     * An empty companion still lets extension functions be called on FfiSealInfo itself.
     */
    public companion object
}
