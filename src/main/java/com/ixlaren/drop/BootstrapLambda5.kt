/*
 * Packs many small callbacks into one callable class. Its invoke method picks a body by the
 * integer index and casts the two captured values to the types that body needs. Most bodies do one
 * of three things: launch a suspend task on a coroutine scope, pass a field of a captured item to
 * a captured callback, or write a Compose MutableState. Two bodies choose and build NSFW-model
 * accelerators. If the index does not match the captured types, the code fails with
 * ClassCastException when invoke runs, not when the object is built.
 */
package com.ixlaren.drop

import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope

import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import com.ixlaren.drop.capture.OneAppCaptureTask
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwRunners
import com.ixlaren.drop.capture.nsfw.accel.AccelFile
import com.ixlaren.drop.capture.nsfw.accel.AccelFiles
import com.ixlaren.drop.capture.nsfw.accel.AccelVerdicts
import com.ixlaren.drop.capture.nsfw.accel.LiteRtGpu
import com.ixlaren.drop.capture.nsfw.accel.NsfwAccel
import com.ixlaren.drop.capture.nsfw.accel.hexagonArch
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.JsonFileStoreValuesTask
import com.ixlaren.drop.effects.AnswerView
import com.ixlaren.drop.effects.view
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.Creation
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.control.ControlBlock
import com.ixlaren.drop.online.control.ControlLogEntry
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.online.control.GuildOption
import com.ixlaren.drop.online.control.GuildPatch
import com.ixlaren.drop.online.control.PauseSpan
import com.ixlaren.drop.overlay.CensorWindows
import com.ixlaren.drop.overlay.EffectCompositorState
import com.ixlaren.drop.overlay.EffectInstance
import com.ixlaren.drop.overlay.hiddenCount
import com.ixlaren.drop.service.DropServiceHandleFireRuleTask
import com.ixlaren.drop.toys.ToyDevice
import com.ixlaren.drop.toys.ToyReachOnlineTask
import com.ixlaren.drop.ui.MainViewModel
import com.ixlaren.drop.ui.MainViewModelSelectLevelTask
import com.ixlaren.drop.ui.account.AccountViewModel
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.NavItem
import com.ixlaren.drop.ui.components.SliderTicks
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.ControlViewModelBlockTask
import com.ixlaren.drop.ui.control.ControlViewModelPauseTask
import com.ixlaren.drop.ui.control.ControlViewModelRunTask
import com.ixlaren.drop.ui.effects.EffectPurpose
import com.ixlaren.drop.ui.effects.EffectsViewModel
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.friends.CreatorSyncTabCallback
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.onboarding.SetupPath

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uniffi.drop_ffi.FfiAnswerOutcome

/**
 * Shared no-argument callback; [index] selects which body runs on the two captured values [in0] and [in1].
 */
@Suppress(
	"UNCHECKED_CAST",
	"ktlint:standard:indent",
)
class BootstrapLambda5(
	val in0: Any?,
	val in1: Any?,
	val index: Int,
) : () -> Any? {
	/**
	 * Most bodies return Unit. Bodies 1, 2, 3 and 5 return a list, a backend, a translated region
	 * or a hidden count, so callers of those indices must cast the result.
	 */
	override fun invoke(): Any? {
		return when (index) {
			0 -> {
				val scope = in0 as CoroutineScope
				val manager = in1 as AccountManager
				scope.launch(block = ToyReachOnlineTask(manager, null, 2) as suspend CoroutineScope.() -> Unit)
				Unit
			}
			1 -> {
				val runners = in0 as NsfwRunners
				val file = in1 as File
				// Any processing mode other than "auto" returns an empty list, so no accelerator
				// is offered.
				if (runners.processing == "auto") {
					val model = runners.model
					val crashed = AccelVerdicts.crashed(file)
					// Accelerators worth trying, minus those that crashed before on this file.
					val candidates = buildList {
						// The order of additions sets the order of preference: nnapi first, then
						// litert-gpu, then qnn.
						add("nnapi")
						// If the accelerator store is not initialized, only nnapi can be a
						// candidate.
						if (NsfwAccel::store.isInitialized) {
							if (model == NsfwModel.NUDENET && AccelFiles.litert.isNotEmpty() &&
								!crashed.contains("litert-gpu")
							) {
								// The LiteRtGpu.available probe is wrapped in trying and settled
								// for this file. AccelVerdicts.crashed reads from that same
								// verdict store on later calls.
								AccelVerdicts.trying(file, "litert-gpu")
								val available: Boolean = LiteRtGpu.available
								AccelVerdicts.settled(file, "litert-gpu")
								if (available) {
									add("litert-gpu")
								}
							}
							val arch = if (NsfwAccel::store.isInitialized) hexagonArch() else null
							val qnnFile: AccelFile? = if (arch != null) AccelFiles.qnn[arch] else null
							if (qnnFile != null) {
								// qnn is offered when a file exists for the device's hexagon
								// architecture and either store.local finds a local copy or
								// unmetered() returns true.
								if (NsfwAccel.store.local(qnnFile) != null || NsfwAccel.unmetered()) {
									add("qnn")
								}
							}
						}
					}
					val result = ArrayList<String>()
					// This removes candidates that crashed before, a second time, and it also
					// covers nnapi and qnn. For example, if crashed is {"nnapi"}, the GPU is
					// available and there is no qnn file, the result is ["litert-gpu"].
					for (candidate in candidates) {
						if (!crashed.contains(candidate)) {
							result.add(candidate)
						}
					}
					result
				} else {
					emptyList<String>()
				}
			}
			2 -> {
				val file = in0 as File
				val model = in1 as NsfwModel
				val cacheDir = NsfwAccel.cacheDir
				// Output count is the class count plus 4. A model with 2 classes gives 6 outputs.
				val outputs = model.classes.size + 4
				// Fails before any directory or compile work if the LiteRT environment is missing.
				val env: Environment = LiteRtGpu.env ?: throw IllegalStateException("LiteRT unavailable")
				// The cache directory is created first because its absolute path, with the model
				// file's base name, goes into the GPU options.
				cacheDir.mkdirs()
				val options = CompiledModel.Options(Accelerator.GPU)
				options.gpuOptions = CompiledModel.GpuOptions(
					null,
					null,
					null,
					CompiledModel.GpuOptions.Precision.FP16,
					null,
					null,
					cacheDir.absolutePath,
					file.nameWithoutExtension,
					true,
				)
				Log.i("OrtNsfwDetector", "nsfw: loading model from $file (litert gpu)")
				// Compiles on the GPU with FP16 precision and wraps the compiled model in a
				// Backend that knows the output count.
				val compiled = CompiledModel.create(file.absolutePath, options, env)
				LiteRtGpu.Backend(compiled, outputs)
			}
			3 -> {
				val instance = in0 as EffectInstance
				val frames = in1 as State<DetectionFrame?>
				val region = instance.region
				val motion = instance.motion
				// A null latest frame passes a null timestamp to travel, so motion decides the
				// offset when no frame has arrived.
				region.translate(motion.travel(frames.value?.timestampMs))
			}
			4 -> {
				val windows = in0 as CensorWindows
				val instance = in1 as EffectInstance
				val compositor = windows.compositor
				val id = instance.id
				// Instances that are missing or in the Exit phase are skipped, so no answer is
				// entered after removal begins.
				val live = compositor.instances[id]?.takeIf { it.phase != EffectInstance.Phase.Exit }
				if (live != null) {
					val answerBox = live.answerBox
					if (answerBox != null) {
						// The view is refreshed after every entry, whatever the outcome. Only a
						// DONE outcome calls onUnlocked with the instance id, and nothing is
						// called when onUnlocked is null.
						val outcome = answerBox.enter()
						val answer: AnswerView = answerBox.view()
						live.answer = answer
						if (outcome == FfiAnswerOutcome.DONE) {
							compositor.onUnlocked?.invoke(id)
						}
					}
				}
				Unit
			}
			5 -> {
				val compositor = in0 as EffectCompositorState
				// Counts from the current list value together with the compositor's flash state.
				hiddenCount((in1 as State<List<EffectInstance>>).value, compositor.flash)
			}
			6 -> {
				val model = in0 as AccountViewModel
				// The text is read when the callback fires, not when it was created.
				val pitch = (in1 as MutableState<String>).value
				model.viewModelScope.launch(
					block = ControlViewModelRunTask(model, pitch, null, 3) as suspend CoroutineScope.() -> Unit,
				)
				Unit
			}
			7 -> {
				val model = in0 as AccountViewModel
				val onDone = in1 as () -> Any?
				val account: AccountManager = model.account
				account.scope.launch(
					block = JsonFileStoreValuesTask(account, null, 4) as suspend CoroutineScope.() -> Unit,
				)
				// onDone runs right after the launch and does not wait for the store task to
				// finish.
				onDone()
				Unit
			}
			8 -> {
				(in0 as (Any?) -> Any?)((in1 as NavItem<*>).key)
				Unit
			}
			9 -> {
				val onDismiss = in0 as () -> Any?
				val item = in1 as MenuItem
				// The menu is dismissed before the item's own action runs.
				onDismiss()
				item.onClick()
				Unit
			}
			10 -> {
				val model = in0 as ControlViewModel
				val subject = (in1 as ControlBlock).subject
				model.run(ControlViewModelPauseTask(model, subject, null, 4) as suspend () -> Unit)
				Unit
			}
			11 -> {
				val model = in0 as ControlViewModel
				val entry = in1 as ControlLogEntry
				// A null viewer id is replaced so that the block task still runs for every log
				// entry.
				val viewerId = entry.viewerId ?: ""
				val name = entry.name
				model.run(ControlViewModelBlockTask(model, viewerId, name, null, 0) as suspend () -> Unit)
				Unit
			}
			12 -> {
				(in0 as (Any?) -> Any?)((in1 as FriendsRepository.Friend).userId)
				Unit
			}
			13 -> {
				val viewer = in0 as ControlViewer
				val onViewer = in1 as (Any?) -> Any?
				val username = viewer.username
				// Viewers without a username trigger nothing.
				if (username != null) {
					onViewer(username)
				}
				Unit
			}
			14 -> {
				(in0 as (Any?) -> Any?)(in1 as PauseSpan)
				Unit
			}
			15 -> {
				val onPatch = in0 as (Any?) -> Any?
				val id = (in1 as GuildOption).id
				// Only the id field of the patch is set. All the other fields are null.
				onPatch(GuildPatch(null, null, id, null))
				Unit
			}
			16 -> {
				val ticks = in0 as SliderTicks
				val onReset = in1 as () -> Any?
				ticks.last = null
				ticks.mark = null
				onReset()
				Unit
			}
			17 -> {
				val device = in0 as ToyDevice
				(in1 as MutableState<ToyDevice?>).value = device
				Unit
			}
			18 -> {
				val purpose = in0 as EffectPurpose
				(in1 as MutableState<EffectPurpose?>).value = purpose
				Unit
			}
			19 -> {
				val onClick = in0 as (() -> Any?)?
				val onSelect = in1 as (Any?) -> Any?
				if (onClick != null) {
					onClick()
				} else {
					onSelect(null)
				}
				Unit
			}
			20 -> {
				val knob = in0 as Knob
				val state = in1 as MutableState<Map<Any, File>>
				val value = state.value
				// Builds a new map without knob.key and assigns it, so the state gets a new value.
				// A key that is absent still causes an assignment.
				state.value = value - knob.key
				Unit
			}
			21 -> {
				(in0 as (Any?) -> Any?)(in1 as DropEffectFile)
				Unit
			}
			22 -> {
				val model = in0 as EffectsViewModel
				val value = in1 as String
				model.viewModelScope.launch(
					block = OneAppCaptureTask(model, value, null, 18) as suspend CoroutineScope.() -> Unit,
				)
				Unit
			}
			23 -> {
				val scope = in0 as CoroutineScope
				val value = in1 as String
				scope.launch(block = DropServiceHandleFireRuleTask(value, null, 1) as suspend CoroutineScope.() -> Unit)
				Unit
			}
			24 -> {
				val onOpen = in0 as (Any?, Any?) -> Any?
				val listing = (in1 as Creation).listing
				onOpen(listing.id, listing.title)
				Unit
			}
			25 -> {
				val model = in0 as FriendsViewModel
				val userId = (in1 as FriendsRepository.Friend).userId
				val repo: FriendsRepository = model.repo
				// The sync callback holds the friends view model and is handed to the task that
				// runs on the repository scope.
				val callback = CreatorSyncTabCallback(model, 3)
				repo.scope.launch(
					block = JsonFileStoreValuesTask(repo, callback, userId, null, 8) as suspend CoroutineScope.() -> Unit,
				)
				Unit
			}
			26 -> {
				(in0 as (Any?) -> Any?)(in1 as SetupPath)
				Unit
			}
			27 -> {
				val model = in0 as MainViewModel
				// Asks for the level one above the current one, for example 2 gives 3. No upper
				// bound is checked here.
				val level = (in1 as MutableState<ServiceState>).value.currentLevel + 1
				model.viewModelScope.launch(
					block = MainViewModelSelectLevelTask(model, level, null) as suspend CoroutineScope.() -> Unit,
				)
				Unit
			}
			28 -> {
				(in0 as (Any?) -> Any?)(in1 as MarketLayout)
				Unit
			}
			else -> {
				(in0 as ManagedActivityResultLauncher<String, *>).launch((in1 as MarketListing).title + ".subcontrol")
				Unit
			}
		}
	}
}
