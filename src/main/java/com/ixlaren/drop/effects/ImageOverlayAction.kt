/*
 * Packs three unrelated one-argument callbacks into one class, picked by a private kind tag that
 * each public constructor fixes: 0 binds an animated drawable to a redraw tick, 1 toggles an asset
 * in a glitch image spec, 2 rewrites a Goto step. Each constructor maps its arguments onto the
 * shared target, flag, subject and extra slots, and invoke casts them back by kind, so a slot's
 * type depends on which constructor built the object. Kind 0 returns an ImageOverlayDispose of
 * kind 0 that undoes its setup, while kinds 1 and 2 report through the given function and return
 * Unit.
 */
package com.ixlaren.drop.effects

import android.graphics.drawable.AnimatedImageDrawable
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.GlitchImageSpec

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.collections.firstOrNull
import kotlin.collections.minus
import kotlin.collections.plus

class ImageOverlayAction private constructor(
    private val kind: Int,
    private val target: Any?,
    private val flag: Boolean,
    private val subject: Any?,
    private val extra: Any?
) : Function1<Any?, Any?> {
    constructor(
        drawable: AnimatedImageDrawable,
        autoStart: Boolean,
        placingTiles: AtomicBoolean,
        animTick: ParcelableSnapshotMutableIntState
    ) : this(0, drawable, autoStart, placingTiles, animTick)

    constructor(
        function: Function1<Any?, Any?>,
        spec: GlitchImageSpec,
        selected: Boolean,
        asset: String
    ) : this(1, function, selected, spec, asset)

    constructor(
        enabled: Boolean,
        function: Function1<Any?, Any?>,
        step: DoStep.Goto,
        list: List<*>
    ) : this(2, function, enabled, step, list)

    override fun invoke(arg: Any?): Any {
        when (kind) {
            0 -> {
                val drawable = target as AnimatedImageDrawable
                val placingTiles = subject as AtomicBoolean
                val animTick = extra as ParcelableSnapshotMutableIntState
                // Frame runnables that the drawable schedules through the callback are posted
                // here, so they run on the main thread.
                val handler = Handler(Looper.getMainLooper())
                // placingTiles is the same flag ImageOverlayDrawer sets around its tiling loop,
                // and animTick is the state that drawer reads.
                val callback = ImageOverlayCallback(placingTiles, animTick, handler)
                drawable.setCallback(callback)
                // Loop forever.
                drawable.setRepeatCount(-1)
                if (flag) {
                    drawable.start()
                }
                // Disposing this result stops the drawable, unbinds the callback if it is still
                // this one, and drops everything posted to this fresh handler.
                return ImageOverlayDispose(drawable, callback, handler, 0)
            }
            1 -> {
                val function = target as Function1<Any?, Any?>
                val spec = subject as GlitchImageSpec
                val assets = spec.assets
                val asset = extra as String
                arg as Boolean
                // A selected asset is taken out and an unselected one is added, and the new spec
                // is handed to the function.
                function.invoke(spec.copy(if (flag) assets.minus(asset) else assets.plus(asset)))
                return Unit
            }
            else -> {
                val function = target as Function1<Any?, Any?>
                val step = subject as DoStep.Goto
                val list = extra as List<*>
                val intValue = arg as Int
                val enabled = flag
                // An argument of 1 while disabled turns the step on with the list's first entry,
                // or an empty string when the list is empty.
                if (intValue == 1 && !enabled) {
                    val first = list.firstOrNull() as String?
                    function.invoke(step.copy("", first.orEmpty()))
                }
                // An argument of 0 while enabled clears it with null; any other combination calls
                // nothing.
                if (intValue == 0 && enabled) {
                    function.invoke(step.copy("", null))
                }
                return Unit
            }
        }
    }
}
