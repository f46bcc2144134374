package com.ixlaren.drop.ui.control

import com.ixlaren.drop.online.FriendsRepository

/**
 * Toggles a per-friend permission: triggers (0) or dom access (default).
 * Errors from the dom-access change are shown as messages.
 */
class ControlMeTabLambda8(
    private val viewModel: ControlViewModel,
    private val friend: FriendsRepository.Friend,
    private val kind: Int,
) : (Boolean) -> Unit {

    override fun invoke(allowed: Boolean) {
        when (kind) {
            0 -> {
                val userId = friend.userId
                // The trigger change passes no error callback, so its failures are not shown here.
                viewModel.friendsRepo.setAllowTrigger(userId, allowed)
            }
            else -> {
                val userId = friend.userId
                val friendsRepo = viewModel.friendsRepo
                // Kind 7 reaches the message branch of ControlMeTabLambda2, so a non-null error
                // string is shown as a message.
                friendsRepo.setAllowDom(userId, allowed, ControlMeTabLambda2(viewModel, 7))
            }
        }
    }
}
