/*
 * Each function here forwards straight to repo and adds no logic.
 */
package com.ixlaren.drop.ui.control

internal suspend fun ControlViewModel.unpause() =
    repo.unpause()

internal suspend fun ControlViewModel.loadBlocks() =
    repo.loadBlocks()

internal suspend fun ControlViewModel.regenerateLink() =
    repo.regenerateLink()
