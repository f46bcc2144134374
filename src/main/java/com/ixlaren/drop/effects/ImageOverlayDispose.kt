/*
 * Undoes one of three effects when disposed, chosen by kind, with the anim, callback and handler
 * slots holding unrelated objects per kind. Kind 0 tears down what ImageOverlayAction kind 0 set
 * up on an animated drawable. Kind 1 takes a saveable registry out of a SaveableStateHolderImpl
 * and stores what it saves under its key. Any other kind keeps an unpublished share form in the
 * view model's drafts.
 */
package com.ixlaren.drop.effects

import android.graphics.drawable.AnimatedImageDrawable
import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.saveable.SaveableStateRegistry

import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.PublishEntry
import com.ixlaren.drop.ui.market.ShareForm

import kotlin.Pair

class ImageOverlayDispose(
    private val anim: Any?,
    private val callback: Any?,
    private val handler: Any?,
    private val kind: Int
) : DisposableEffectResult {
    override fun dispose() {
        when (kind) {
            0 -> {
                val drawable = anim as AnimatedImageDrawable
                drawable.stop()
                if (drawable.callback === callback) {
                    // Unbind only if the callback is still ours.
                    drawable.setCallback(null)
                }
                (handler as Handler).removeCallbacksAndMessages(null)
                return
            }
            1 -> {
                val holder = anim as SaveableStateHolderImpl
                val registries = holder.registries
                val key = callback
                // Save state only if the removed registry is the one this
                // effect registered.
                if (registries.remove(key) === handler) {
                    val savedStates = holder.savedStates
                    val map = (handler as SaveableStateRegistry).performSave()
                    // An empty save drops the key's entry, so stale state from an earlier save
                    // does not outlive this one.
                    if (map.isEmpty()) {
                        savedStates.remove(key)
                    } else {
                        savedStates.put(key, map)
                    }
                }
                return
            }
            else -> {
                val shareDrafts = (anim as MarketViewModel).shareDrafts
                val entry = callback as PublishEntry
                // An unpublished form is kept as a draft for its entry.
                val form = handler as ShareForm
                if (!form.published) {
                    // The drafts hold a single pair, so a later unpublished form replaces an
                    // earlier one.
                    shareDrafts.zza = Pair(entry, form)
                }
                return
            }
        }
    }
}
