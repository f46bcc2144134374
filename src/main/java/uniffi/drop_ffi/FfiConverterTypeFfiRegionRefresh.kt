/*
 * Serializes FfiRegionRefresh as an unsigned long instance followed by an embedded FfiRect, whose
 * four floats follow directly with no separator.
 */
package uniffi.drop_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRegionRefresh: FfiConverterRustBuffer<FfiRegionRefresh> {
    override fun read(buf: ByteBuffer): FfiRegionRefresh {
        return FfiRegionRefresh(
            instance = FfiConverterULong.read(buf),
            region = FfiConverterTypeFfiRect.read(buf),
        )
    }

    /**
     * Sums the long size and the nested rect size so the buffer fits both fields written below.
     */
    override fun allocationSize(value: FfiRegionRefresh) = (
            FfiConverterULong.allocationSize(value.`instance`) +
            FfiConverterTypeFfiRect.allocationSize(value.`region`)
    )

    override fun write(value: FfiRegionRefresh, buf: ByteBuffer) {
            FfiConverterULong.write(value.`instance`, buf)
            FfiConverterTypeFfiRect.write(value.`region`, buf)
    }
}
