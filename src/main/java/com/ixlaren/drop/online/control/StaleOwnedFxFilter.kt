package com.ixlaren.drop.online.control

// Vero per gli effetti la cui chiave non è tra quelle escluse e avviati da oltre 2 s.
class StaleOwnedFxFilter(
    private val excluded: Set<Long>,
    private val nowMs: Long,
) : (Map.Entry<Long, OwnedFx>) -> Boolean {
    /**
     * Exactly 2000 ms elapsed is not stale; the comparison is strict.
     */
    override fun invoke(entry: Map.Entry<Long, OwnedFx>): Boolean = entry.key !in excluded && nowMs - entry.value.startedMs > 2000L
}
