package com.ixlaren.drop.ui.market

import com.ixlaren.drop.core.model.ProfileBundle
import kotlinx.coroutines.launch

internal class MarketPublisher {

    /** Rezultatul pregătirii: sesiunea, pachetul sursă, documentul și id-urile asset-urilor. */
    private data class Staged(
        val session: String?,
        val source: ProfileBundle,
        val doc: ProfileBundle,
        val assetIds: List<String>,
    )

    /** Pornește publicarea, dacă nu rulează deja una. */
    fun publish(
        draft: ShareDraft,
        confirm: suspend () -> MarketVerificationResult,
        onPublished: () -> Unit,
    ) {
        /**
         * A publish started while another runs is dropped.
         */
        if (busy.value) return
        busy.value = true
        status.value = null
        scope.launch {
            try {
                // onPublished runs only if run reports success. busy is reset even on failure or
                // cancellation.
                if (run(draft, confirm)) onPublished()
            } finally {
                busy.value = false
            }
        }
    }
}
