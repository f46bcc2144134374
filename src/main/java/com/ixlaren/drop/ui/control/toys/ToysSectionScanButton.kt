/*
 * Draws a trailing control for the toys section. Without a key it shows a scanning dot or a Scan
 * button; with a key it shows a Connect button for that toy. Each button's click handler is a
 * remembered action object, so recomposition reuses it until one of its remember keys changes.
 * Every tap reaches `ToysSection$step` through those action classes.
 */
package com.ixlaren.drop.ui.control.toys

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixlaren.drop.toys.ToySnapshot
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone

/** Scan controls when no key is given, otherwise a button that connects the toy with that key. */
class ToysSectionScanButton(
    private val context: Context,
    private val builtin: Boolean,
    private val premium: Boolean,
    private val nearby: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: ToysViewModel,
    private val connecting: SnapshotStateMap<String, Boolean>,
    private val notificationsAsked: MutableState<Boolean>,
    private val next: MutableState<ToyTap?>,
    private val snapshot: MutableState<ToySnapshot>?,
    private val key: String?,
) : (Composer, Int) -> Unit {

    /**
     * Unlike the other call classes here, this one passes the incoming changed flags on unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        // The composable content, run with the composer and flags it is handed.
        val content: @Composable () -> Unit = { when(key) {
            null -> {
                // Without a key the snapshot must be set, or the !! throws. Reading its value
                // inside the content makes the content recompose when that state changes.
                val s = snapshot!!.value
                val scanning = s.scanning
                if (scanning) {
                    StatusDot("scanning", tone = StatusTone.Ok)
                } else {
                    // A built-in, non-premium setup only adds the lock icon; both branches still
                    // create a Scan tap.
                    if (builtin && !premium) {
                        // connecting, notificationsAsked and next are not remember keys, so the
                        // remembered action keeps the instances it was first built with.
                        val onScan = remember(context, builtin, premium, nearby, notifications, vm) {
                            ToysSectionScanAction(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, 0)
                        }
                        FrostButton(
                            "Scan for devices",
                            onScan,
                            variant = ButtonVariant.Ghost,
                            size = ButtonSize.Small,
                            icon = FrostIcons.lock,
                        )
                    } else {
                        val onScan = remember(context, builtin, premium, nearby, notifications, vm) {
                            ToysSectionScanAction(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, 1)
                        }
                        FrostButton("Scan for devices", onScan, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
                    }
                }
            }
            else -> {
                // key is a remember key here, so a row whose key changes gets a new Connect
                // action.
                val onConnect = remember(context, builtin, premium, nearby, notifications, vm, key) {
                    ToysSectionConnectAction(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, key)
                }
                FrostButton("Connect", onConnect, variant = ButtonVariant.Outline, size = ButtonSize.Small)
            }
        } }
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
