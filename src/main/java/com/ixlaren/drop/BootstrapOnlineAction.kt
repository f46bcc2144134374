/*
 * Runs one of many zero-argument actions on a receiver of varying type, choosing the branch by an
 * integer id and casting the receiver to the type that branch expects, so a mismatched receiver
 * fails with ClassCastException. Most branches make one call on the receiver and return Unit, and
 * several launch a coroutine in the receiver's own scope. The focus branch flushes pending focus
 * invalidations: it notifies the active target and its ancestor event nodes, sends Inactive to the
 * rest, then empties the pending sets. The effect branch renews a shared unblock deadline for
 * screen-shutdown effects and restarts the job that waits on it.
 */
package com.ixlaren.drop

import android.os.SystemClock
import android.view.View
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusOwnerImpl
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.internal.throwIllegalStateException
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.platform.AndroidComposeView
import androidx.lifecycle.viewModelScope
import androidx.work.impl.OperationImpl
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.market.ProfileLink
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.NotificationsRepository
import com.ixlaren.drop.online.PuppyClickerLink
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.overlay.DRAW_ORDER
import com.ixlaren.drop.overlay.EffectCompositorState
import com.ixlaren.drop.overlay.EffectInstance
import com.ixlaren.drop.overlay.drawTier
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.ui.DropAppActionHandler
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.account.AccountViewModel
import com.ixlaren.drop.ui.control.ControlSheets
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.DiscordViewModel
import java.util.Locale
import kotlinx.coroutines.launch

// No-argument action on [receiver]; [classId] selects which one runs.
class BootstrapOnlineAction(private val receiver: Any, private val classId: Int) : Function0<Any?> {
  /**
   * Returns Unit for most ids; id 5 yields null when the view has no capture session, id 7 yields
   * the focus rect and id 8 yields an Int count.
   */
  override fun invoke(): Any? {
    when(classId) {
      0 -> {
        val link = receiver as PuppyClickerLink
        // The flag is set before refreshLink runs; the wake signal goes out afterwards through
        // trySend, which does not suspend and whose result is ignored.
        link.refreshOnClick = true
        link.refreshLink()
        val wake = link.wake
        wake.trySend(Unit)
        return Unit
      }
      1 -> {
        (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
        return Unit
      }
      2 -> {
        (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
        return Unit
      }
      3 -> {
        val manager = receiver as FocusInvalidationManager
        val focusTargetNodes = manager.focusTargetNodes
        val focusEventNodes = manager.focusEventNodes
        // The fetcher may return null, and then every pending event node is only told Inactive.
        val activeFocusTargetNode: FocusTargetNode? = manager.activeFocusTargetNodeFetcher.invoke()
        val activeNode = activeFocusTargetNode
        if (activeNode !== null) {
          // A detached active node gets no events here, but the pending sets are still cleared
          // below.
          if (activeNode.isAttached) {
            // The active target is invalidated only when it is itself among the pending targets.
            if (focusTargetNodes.contains(activeNode)) {
              activeNode.invalidateFocus()
            }
            val focusState = activeNode.focusState
            val currentNode = activeNode.node
            if (!currentNode.isAttached) {
              throwIllegalStateException("visitAncestors called on an unattached node")
            }
            // Walk the ancestors; past the first focus target, event nodes only see ActiveParent.
            var nearestAncestorFocusEvent: Modifier.Node? = currentNode
            var parentLayoutNode: LayoutNode? = activeNode.requireLayoutNode()
            var activeFocusEventNodes = 0
            while (parentLayoutNode !== null) {
              // A layout node whose aggregate child kind set has neither bit is skipped, so its
              // modifier chain is not walked.
              if ((parentLayoutNode.nodes.head.aggregateChildKindSet and (1024 or 4096)) != 0) {
                while (nearestAncestorFocusEvent !== null) {
                  if ((nearestAncestorFocusEvent.kindSet and (1024 or 4096)) != 0) {
                    if ((nearestAncestorFocusEvent.kindSet and 1024) != 0) {
                      // The active node carries bit 1024 itself, so the count is 1 on its own
                      // chain; event nodes seen there get the real focusState, and once a second
                      // such node is passed (count 2) later event nodes get ActiveParent.
                      activeFocusEventNodes++
                    }
                    if (nearestAncestorFocusEvent is FocusEventModifierNode && focusEventNodes.contains(nearestAncestorFocusEvent)) {
                      if (activeFocusEventNodes > 1) {
                        nearestAncestorFocusEvent.onFocusEvent(FocusStateImpl.ActiveParent)
                      }
                      else {
                        nearestAncestorFocusEvent.onFocusEvent(focusState)
                      }
                      // Removing the node keeps the Inactive pass below from sending it a second
                      // event in the same flush.
                      focusEventNodes.remove(nearestAncestorFocusEvent)
                    }
                  }
                  nearestAncestorFocusEvent = nearestAncestorFocusEvent.parent
                }
              }
              parentLayoutNode = parentLayoutNode.parent
              // Each higher layout node is scanned from its tail back through parent links toward
              // its head.
              nearestAncestorFocusEvent = parentLayoutNode?.nodes?.tail
            }
            // Pending event nodes off the ancestor path are the only ones still in the set, and
            // each of them is told Inactive.
            focusEventNodes.forEach { node ->
              node.onFocusEvent(FocusStateImpl.Inactive)
            }
          }
        }
        else {
          focusEventNodes.forEach { node ->
            node.onFocusEvent(FocusStateImpl.Inactive)
          }
        }
        // The sets are cleared and the flag reset only after every event is sent, so a new
        // invalidation can be scheduled afterwards.
        manager.invalidateOwnerFocusState()
        focusTargetNodes.clear()
        focusEventNodes.clear()
        manager.isInvalidationScheduled = false
        return Unit
      }
      4 -> {
        val owner = receiver as FocusOwnerImpl
        // Focus is cleared for the owner when there is no active target or the root has gone
        // Inactive.
        if (owner.activeFocusTargetNode === null || owner.rootFocusNode.focusState === FocusStateImpl.Inactive) {
          owner.onClearFocusForOwner()
        }
        return Unit
      }
      5 -> {
        val view = receiver as View
        view.setImportantForContentCapture(1)
        val session = view.contentCaptureSession
        // With no content capture session this returns null instead of an operation.
        return session?.let { OperationImpl(it, view) }
      }
      6 -> {
        val composeView = receiver as AndroidComposeView
        if (composeView.isFocused() || composeView.hasFocus()) {
          composeView.clearFocus()
        }
        else if (composeView.hasFocus()) {
          composeView.findFocus()?.clearFocus()
          composeView.clearFocus()
        }
        return Unit
      }
      7 -> {
        return (receiver as AndroidComposeView).onFetchFocusRect()
      }
      8 -> {
        val controller = receiver as ToyController
        val snapshot = controller._state.value
        val shock = controller.shock()
        // Counts kinds holding at least one toy and adds one when a shock exists; for example,
        // toys 2, 0, 1 plus a shock gives 3.
        var toyCount = 0
        for (element in snapshot.kinds) {
          if (element.toys > 0) {
            toyCount++
          }
        }
        val shockCount = if (shock !== null) 1 else 0
        return toyCount + shockCount
      }
      9 -> {
        (receiver as AccountManager).nudgeHydrate()
        return Unit
      }
      10 -> {
        val manager = receiver as AccountManager
        manager.scope.launch {
          // The work runs in the manager's scope; this call only starts it.
          this.toyReachOnlineStep(manager, 7)
        }
        return Unit
      }
      11 -> {
        val manager = receiver as AccountManager
        manager.scope.launch {
          this.accountManagerStartStep(manager, 1)
        }
        return Unit
      }
      12 -> {
        val manager = receiver as AccountManager
        manager.scope.launch {
          this.accountManagerStartStep(manager, 3)
        }
        return Unit
      }
      13 -> {
        (receiver as AccountManager).nudgeHydrate()
        return Unit
      }
      14 -> {
        (receiver as ControlTarget).clearAll()
        return Unit
      }
      15 -> {
        val compositor = receiver as EffectCompositorState
        // Every ScreenShutdown instance not exiting takes part in the deadline, not just the
        // topmost one.
        val connected = compositor.instances.values.filter { it.spec is EffectSpec.ScreenShutdown && it.phase !== EffectInstance.Phase.Exit }
        val instances = compositor.instances.values
        val topTier = ArrayList<EffectInstance>()
        val iterator = instances.iterator()
        while (iterator.hasNext()) {
          val instance = iterator.next()
          // Only tier-3 instances that are not blank and not exiting can be the topmost candidate.
          if (drawTier(instance.spec) == 3 && !instance.blank && instance.phase !== EffectInstance.Phase.Exit) {
            topTier.add(instance)
          }
        }
        // Nothing happens unless the highest tier-3 instance under DRAW_ORDER is itself a
        // shutdown, and such an instance is always in connected, so ids is never empty.
        val active = topTier.maxWithOrNull(DRAW_ORDER)?.takeIf { it.spec is EffectSpec.ScreenShutdown }
        if (active === null) {
          return Unit
        }
        val shutSpec = active.spec as EffectSpec.ScreenShutdown
        val unblockSecs = shutSpec.unblockSeconds
        val now = SystemClock.elapsedRealtime()
        val ids = connected.map(EffectInstance::id)
        val unblockAtById = compositor.reveal.mValues
        // Once any shutdown instance has no deadline or an expired one, all of them get a fresh one.
        var unblockAt: Long? = null
        for (id in ids) {
          val existing = unblockAtById[id]
          // An id whose deadline is still in the future is left as it is.
          if (existing != null && now < existing) {
            continue
          }
          // With unblockSeconds 30 and now 10_000, renewed is 40_000 and is written for every id,
          // so all shutdowns share one deadline.
          val renewed = unblockSecs * 1000L + now
          for (otherId in ids) {
            unblockAtById[otherId] = renewed
          }
          unblockAt = renewed
          break
        }
        // When every id already has a future deadline, nothing is revealed or rescheduled.
        if (unblockAt == null) {
          return Unit
        }
        val stableAt: Long = unblockAt
        for (instance in connected) {
          instance.revealed = true
        }
        // Instances are flagged before publish so the published state carries the reveal.
        compositor.publish()
        // Any earlier reveal job is cancelled so only one waits on the newest deadline.
        compositor.revealJob?.cancel(null)
        compositor.revealJob = compositor.scope.launch {
          this.wallClockStep(stableAt, now, compositor)
        }
        return Unit
      }
      16 -> {
        (receiver as NotificationsRepository).open()
        return Unit
      }
      17 -> {
        val viewModel = receiver as AccountViewModel
        viewModel.viewModelScope.launch {
          // Runs in viewModelScope, so the work is tied to that view model's lifetime.
          this.accountViewModelStep(viewModel, 3)
        }
        return Unit
      }
      18 -> {
        (receiver as AccountViewModel).saveProfile()
        return Unit
      }
      19 -> {
        val viewModel = receiver as AccountViewModel
        val profile = viewModel._profile
        while (true) {
          val old = profile.value
          val new = old.copy(video = true, username = null, bio = null)
          // Retries until no other writer changed the profile between the read and the swap, so
          // concurrent updates are not lost.
          if (profile.compareAndSet(old, new)) {
            break
          }
        }
        return Unit
      }
      20 -> {
        val viewModel = receiver as AccountViewModel
        val profile = viewModel._profile
        while (true) {
          val old = profile.value
          // Same retrying swap as the id above, clearing error and bundleId while setting
          // restrict.
          val new = old.copy(restrict = true, error = null, bundleId = null)
          if (profile.compareAndSet(old, new)) {
            break
          }
        }
        return Unit
      }
      21 -> {
        val controlViewModel = receiver as ControlViewModel
        controlViewModel.run {
          // Ids 21, 24 and 25 share this step and differ only in the number passed.
          this.unpauseStep(controlViewModel, 0)
        }
        return Unit
      }
      22 -> {
        (receiver as ControlViewModel).open()
        return Unit
      }
      23 -> {
        (receiver as DropAppActionHandler).overlayDelegate.value = Overlay.Support
        return Unit
      }
      24 -> {
        val controlViewModel = receiver as ControlViewModel
        controlViewModel.run {
          this.unpauseStep(controlViewModel, 2)
        }
        return Unit
      }
      25 -> {
        val controlViewModel = receiver as ControlViewModel
        controlViewModel.run {
          this.unpauseStep(controlViewModel, 2)
        }
        return Unit
      }
      26 -> {
        // The cast only checks the receiver's type; the state written is held at the ControlSheets
        // level, not on the instance.
        receiver as ControlSheets
        ControlSheets._open.value = null
        return Unit
      }
      27 -> {
        receiver as ControlSheets
        ControlSheets._open.value = null
        return Unit
      }
      28 -> {
        (receiver as DiscordViewModel).refresh()
        return Unit
      }
      else -> {
        (receiver as DropAppActionHandler).openAccount()
        return Unit
      }
    }
  }
}
