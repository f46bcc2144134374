/*
 * Applies one form change, with kind choosing the field and the argument cast to that field's
 * type. Setup, title, description and tags are also marked as edited, and any kind outside 0 to 8
 * is treated as tags.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.ShareFilter
import java.util.Locale

/** Actualizează un câmp al formularului de publicare; [kind] alege câmpul. */
internal class ShareFormUpdater(
    private val form: ShareForm,
    val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(it: Any?) {
        when (kind) {
            0 -> {
                form.setup = it as String
                form.edited += ListingField.Setup
            }

            1 -> form.include = it as ShareFilter
            2 -> {
                // Mode arrives as an Int: 1 selects sequence mode, and any other value selects
                // profile mode.
                val sequence = it as Int == 1
                // Only a real mode switch clears updateTarget, and the early return keeps this
                // change out of edited.
                if (sequence != form.sequenceMode) {
                    form.sequenceMode = sequence
                    form.updateTarget = ""
                }

                return
            }
            // doar litere mici, cifre și underscore, cel mult 24 de caractere
            3 -> form.username = (it as String)
                .lowercase(Locale.US)
                .filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' }
                .take(24)
            4 -> {
                form.title = (it as String).take(80)
                form.edited += ListingField.Title
            }
            5 -> {
                form.description = (it as String).take(4000)
                form.edited += ListingField.Description
            }
            6 -> form.version = (it as String).take(40)

            // The same encoding applies here: 1 turns update mode on, and anything else turns it
            // off.
            7 -> form.asUpdate = it as Int == 1
            8 -> form.creatorSync = it as Boolean
            else -> {
                form.tags = it as List<String>
                form.edited += ListingField.Tags
            }
        }
    }
}
