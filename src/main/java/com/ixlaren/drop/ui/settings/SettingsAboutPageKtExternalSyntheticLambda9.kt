package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState

/**
 * Lazy list item content that shows one license block from [blocks].
 */
class SettingsAboutPageKtExternalSyntheticLambda9(val blocks: MutableState<List<LicenseBlock>>) :
    Function4<LazyItemScope, Int, ComposerImpl, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: ComposerImpl, changed: Int) {
        var dirty = changed
        // Mark whether the item index changed since the last composition
        if ((dirty and 0x30) == 0) {
            // 32 records that index differs from the last composition, and 16 that it is the same.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked bits equal 144, meaning index unchanged, bit 128 set and bit
        // 1 clear.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x91) != 144)) {
            LicenseBlockText(blocks.value[index], composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
