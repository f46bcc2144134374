package com.ixlaren.drop.ui.rules

import android.content.Intent
import android.net.Uri
import com.ixlaren.drop.ui.friends.CreatorMessageBanner
import com.ixlaren.drop.ui.friends.CreatorSyncBanner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostTabs
import com.ixlaren.drop.ui.components.TabSpec
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.effects.EffectLibraryTab
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import com.ixlaren.drop.update.UpdateChecker

/** Banners for the main screen: an unfinished setup wizard and a pending app update,
 *  followed by the creator banners. */
@Composable
fun RulesBanners(actions: DropAppActions, setupStep: Int, showUpdate: Boolean) {
    val ctx = LocalContext.current
    Column {
        // A negative setupStep means no setup is pending; any step from 0 up shows the resume
        // banner.
        if (setupStep >= 0) {
            Banner("Setup unfinished", Modifier.padding(top = 14.dp), Tone.Acc, true, FrostIcons.sparkle) {
                TextButton(onClick = { actions.resumeSetup() }) { Text("Resume") }
            }
        }
        // The update lookup runs on every composition, whatever showUpdate is; showUpdate only
        // decides whether the banner is drawn.
        UpdateChecker.rememberAvailableUpdate()?.takeIf { showUpdate }?.let { r ->
            Banner("Download update ${r.version}", Modifier.padding(top = 14.dp).heightIn(min = 48.dp).clickable(role = Role.Button) {
                // NEW_TASK lets the launch work when ctx is not an Activity, and runCatching
                // swallows failures such as no app being able to open the URL.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }, Tone.Acc, true, FrostIcons.download)
        }
        CreatorBanners()
    }
}

/** The creator sync and message banners, stacked. */
@Composable
internal fun CreatorBanners() { Column {
    CreatorSyncBanner(Modifier.padding(top = 14.dp))
    CreatorMessageBanner(Modifier.padding(top = 14.dp))
} }
