package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lazy list item content that shows one license block from [blocks].
 */
@Composable
fun SettingsAboutPageKtExternalSyntheticLambda9(blocks: MutableState<List<LicenseBlock>>, index: Int) {
    LicenseBlockText(blocks.value[index])
}
