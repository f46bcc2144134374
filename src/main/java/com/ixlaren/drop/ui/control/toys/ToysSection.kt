package com.ixlaren.drop.ui.control.toys

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.toys.ToyConnector
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.toys.ToyDevice
import com.ixlaren.drop.toys.ToySnapshot
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.control.ControlFormat
import com.ixlaren.drop.ui.control.ControlMeTabLambda0
import com.ixlaren.drop.ui.control.ControlViewModel
import kotlin.math.roundToInt

/** A toy row's trailing slot while it connects. */
internal val connectingSlot: @Composable () -> Unit = { StatusDot("connecting", tone = StatusTone.Warn) }

/** A toy row's trailing slot once it is connected. */
internal val connectedSlot: @Composable () -> Unit = { StatusDot("connected", tone = StatusTone.Ok) }

/** The nearby-devices permissions a Bluetooth scan needs. */
private val NEARBY = if (Build.VERSION.SDK_INT >= 31) {
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Runs [tap] once what it needs is there: with the built-in connector the nearby-devices
 * permissions (the tap waits in [next] for their answer), and once the notification permission
 * the toys service shows has been asked for.
 */
fun `ToysSection$step`(
    context: Context,
    builtin: Boolean,
    premium: Boolean,
    nearby: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    vm: ToysViewModel,
    connecting: SnapshotStateMap<String, Boolean>,
    notificationsAsked: MutableState<Boolean>,
    next: MutableState<ToyTap?>,
    tap: ToyTap,
) {
    val missing = NEARBY.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    if (builtin && premium && tap != ToyTap.BluetoothOn && missing.isNotEmpty()) {
        next.value = tap
        nearby.launch(missing.toTypedArray())
        return
    }
    next.value = null
    if (!notificationsAsked.value && Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        notificationsAsked.value = true
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    when (tap) {
        // The built-in connector scans only for members; the controller refuses otherwise.
        ToyTap.Scan -> {
            vm._scanTried.value = true
            if (vm.toys.scan()) vm.toys.arm()
        }
        is ToyTap.Connect -> {
            connecting[tap.key] = true
            vm.toys.arm()
            vm.toys.ensureEngine()?.hub?.connect(tap.key)
            vm.toys.nudge()
        }
        ToyTap.BluetoothOn -> context.startActivity(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * The Control tab's toys page: the devices (scan, connect, disconnect or forget one), a slider
 * per kind that drives your own toys, the shocker, Max for others ([onMax]) and who may use your
 * toys.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ToysSection(premium: Boolean, onMax: () -> Unit, vm: ToysViewModel) {
    val context = LocalContext.current
    val control: ControlViewModel = viewModel()
    val settings by vm.settings.collectAsState()
    val state by vm.state.collectAsState()
    val shocker by vm.shocker.collectAsState()
    val caps by vm.caps.collectAsState()
    val scanTried by vm.scanTried.collectAsState()
    val controlSettings by control.settings.collectAsState()
    val viewers by control.viewers.collectAsState()
    val builtin = ToyController.connector(settings) is ToyConnector.Builtin
    val snapshot = remember { mutableStateOf(ToySnapshot()) }
    snapshot.value = state
    val connecting = remember { mutableStateMapOf<String, Boolean>() }
    val notificationsAsked = remember { mutableStateOf(false) }
    val next = remember { mutableStateOf<ToyTap?>(null) }
    val answered = remember { mutableIntStateOf(0) }
    val nearby = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) answered.intValue++ else next.value = null
    }
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(answered.intValue) {
        toysSectionTapLaunch(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next)
    }
    LaunchedEffect(state) { state.connected.forEach { connecting.remove(it.key) } }
    WhileStarted { shown -> vm.toys.screens.value += if (shown) 1 else -1 }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("devices")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusDot(if (state.connectorUp || builtin) "ready" else "offline", tone = if (state.connectorUp) StatusTone.Ok else StatusTone.Off)
            remember(builtin, premium) { ToysSectionScanButton(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, snapshot, null) }
                .invoke(currentComposer, 0)
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (builtin && adapter != null && !adapter.isEnabled) {
            FrostRows {
                FrostRow("Bluetooth is off", first = true, trailing = {
                    remember(builtin, premium) { ToysSectionTurnOnSlot(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, 0) }
                        .invoke(currentComposer, 0)
                })
            }
        }
        val slots = remember(builtin, premium) { ToysSectionTurnOnSlot(context, builtin, premium, nearby, notifications, vm, connecting, notificationsAsked, next, 1) }
        val selected = remember { mutableStateOf<ToyDevice?>(null) }
        if (state.devices.isEmpty()) {
            Note(if (scanTried && builtin && !premium) "Scanning for Bluetooth toys needs a membership." else "No toys yet. Scan to find yours.")
        } else {
            FrostRows {
                state.devices.forEachIndexed { i, d ->
                    FrostRow(
                        d.name,
                        subtitle = d.kinds.joinToString(" · ") { it.label },
                        first = i == 0,
                        onClick = { selected.value = if (selected.value == d) null else d },
                        trailing = slots(d.key, d.connected) as @Composable () -> Unit,
                    )
                    if (selected.value?.key == d.key) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FrostButton("Disconnect", ToysSectionDeviceAction(vm, d, selected, 1), variant = ButtonVariant.Secondary, size = ButtonSize.Small)
                            FrostButton("Forget", ToysSectionDeviceAction(vm, d, selected, 0), variant = ButtonVariant.Danger, size = ButtonSize.Small)
                        }
                    }
                }
            }
        }

        val kinds = state.kinds.filter { it.toys > 0 }
        if (kinds.isNotEmpty()) {
            // An idle move to 0 first drops a slider move still queued, so it can't restart a toy after Stop.
            SectionLabel("your toys", action = "Stop", onAction = { for (k in kinds) vm.setOwn(k.kind, 0, true); vm.toys.stopOwn() })
            FrostRows {
                for (k in kinds) {
                    val level = remember(k.kind, k.level) { mutableFloatStateOf(k.level.toFloat()) }
                    KindRow(
                        FrostIcons.vibe,
                        k.kind.label,
                        k.last?.name.orEmpty(),
                        level.floatValue,
                        "${level.floatValue.roundToInt()}%",
                        { v -> level.floatValue = v; vm.setOwn(k.kind, v.roundToInt(), v == 0f) },
                        { level.floatValue = 0f; vm.setOwn(k.kind, 0, true) },
                        checked = k.level > 0,
                        highlighted = k.live > 0 && k.last?.id != "you",
                    )
                }
            }
        }
        shocker?.let { ShockRow(vm, it.name, caps.shock, caps.shockMs, true) }
        FrostRows { FrostRow("Max for others", first = true, onClick = onMax) }

        val s = controlSettings
        ToyAccessRows(s != null, state.connected.isNotEmpty(), (viewers.pausedUntil ?: s?.pausedUntil) != null) {
            if (s != null) {
                AccessRow("Friends", s.friendsToys, ControlFormat.granted(s.friendsLevel), s.friendsToys) { on ->
                    ControlMeTabLambda0(control, 3)(on, on && s.friendsPain)
                }
                AccessRow("Your link", s.linkToys, ControlFormat.granted(s.linkLevel), s.linkToys) { on ->
                    ControlMeTabLambda0(control, 2)(on, on && s.linkPain)
                }
                AccessRow("PuppyClicker", s.puppyclickerToys, ControlFormat.granted(s.puppyclickerLevel), s.puppyclickerToys) { on ->
                    ControlMeTabLambda0(control, 4)(on, on && s.puppyclickerPain)
                }
            }
        }
    }
}
