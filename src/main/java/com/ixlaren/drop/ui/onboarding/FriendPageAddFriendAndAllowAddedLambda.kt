package com.ixlaren.drop.ui.onboarding

import com.ixlaren.drop.online.FriendsRepository

// True once the list holds a friend whose id was not in the list before
internal fun hasNewFriend(before: Set<String>): suspend (List<FriendsRepository.Friend>) -> Boolean = { friends ->
    friends.any { it.userId !in before }
}
