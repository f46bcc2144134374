/*
 * Reads and writes an FfiToyConfig as three parts in fixed order: the connector variant, the
 * sequence of known toys and the sequence of excluded toys. Each part goes to its own converter,
 * and read, write and allocationSize must list the parts in the same order.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiToyConfig: FfiConverterRustBuffer<FfiToyConfig> {
    override fun read(buf: ByteBuffer): FfiToyConfig {
        return FfiToyConfig(
        FfiConverterTypeFfiToyConnector.read(buf),
        FfiConverterSequenceTypeFfiKnownToy.read(buf),
        FfiConverterSequenceTypeFfiToyExclude.read(buf),
        )
    }

    override fun allocationSize(value: FfiToyConfig) = (
            FfiConverterTypeFfiToyConnector.allocationSize(value.`connector`) +
            FfiConverterSequenceTypeFfiKnownToy.allocationSize(value.`known`) +
            FfiConverterSequenceTypeFfiToyExclude.allocationSize(value.`exclude`)
    )

    override fun write(value: FfiToyConfig, buf: ByteBuffer) {
            FfiConverterTypeFfiToyConnector.write(value.`connector`, buf)
            FfiConverterSequenceTypeFfiKnownToy.write(value.`known`, buf)
            FfiConverterSequenceTypeFfiToyExclude.write(value.`exclude`, buf)
    }
}
