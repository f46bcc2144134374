/*
 * Packs two booleans, in argument order, into a Pair as a suspend function.
 */
package com.ixlaren.drop.capture

object BooleanPairCreator : suspend (Boolean, Boolean) -> Pair<Boolean, Boolean> {
    /**
     * Never actually suspends; the Pair is returned at once.
     */
    override suspend operator fun invoke(first: Boolean, second: Boolean) =
        Pair(first, second)
}
