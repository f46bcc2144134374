package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.effects.PreviewAssetLoader
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The third-party notices, read from the app's assets; it fills the page and scrolls itself. */
@Composable
fun LicensesPage() {
    val context = LocalContext.current
    val blocks = remember { mutableStateOf<List<LicenseBlock>>(emptyList()) }
    // Read off the main thread; the list's state is written back on it, where the list measures.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { PreviewAssetLoader(context).loadLicenses() }.let { withContext(Dispatchers.Main.immediate) { blocks.value = it } } }
    LazyColumn(Modifier.fillMaxSize()) {
        items(blocks.value.size) { index -> SettingsAboutPageKtExternalSyntheticLambda9(blocks, index) }
    }
}

/** One block of a licence document: headings bold, list items bulleted, source excerpts in mono. */
@Composable
fun LicenseBlockText(block: LicenseBlock) {
    when (block) {
        is LicenseBlock.Heading -> Text(
            block.text,
            Modifier.padding(top = if (block.level <= 2) 18.dp else 12.dp, bottom = 4.dp),
            style = (if (block.level <= 2) FrostSans.styles.heading else FrostSans.styles.body).copy(fontWeight = FontWeight.SemiBold),
            color = DropColors.Tx,
        )
        is LicenseBlock.Para -> Text(block.text, Modifier.padding(vertical = 4.dp), style = FrostSans.styles.body, color = DropColors.Tx)
        is LicenseBlock.Item -> Text("•  ${block.text}", Modifier.padding(start = 8.dp, top = 2.dp, bottom = 2.dp), style = FrostSans.styles.body, color = DropColors.Tx)
        is LicenseBlock.Pre -> Text(block.text, Modifier.padding(vertical = 6.dp), style = FrostType.mono, color = DropColors.Mut)
    }
}

/** About this app: the installed version and the way to the third-party notices. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun AboutPage(model: SettingsViewModel, settings: Settings, versionName: String, open: (String) -> Unit) {
    Spacer(Modifier.height(8.dp))
    FrostRows {
        FrostRow("Version", value = versionName, first = true)
        FrostRow("Licenses", subtitle = "third-party notices", onClick = { open("licenses") })
    }
}
