package uniffi.drop_ffi

import kotlin.random.Random

/**
 * Glyph poses over time. PHYSICS drops the glyphs under gravity onto the floor (or out of the
 * text box when the floor is off), FLOAT lifts and fades them, SHAKE jitters them back into place.
 * The start kicks come from [seed], so one seed always plays the same way; every preset settles.
 */
internal class KotlinTextDynamics(
    private val preset: FfiDynamicsPreset,
    private val floorY: Float,
    private val bounciness: Float,
    private val glyphs: List<FfiRect>,
    seed: ULong,
    textWidth: Float,
    private val textHeight: Float,
) : TextDynamicsSimulatorInterface {
    private class Body(var x: Float, var y: Float, var vx: Float, var vy: Float, var spin: Float, var angle: Float = 0f, var opacity: Float = 1f)

    private val bodies = Random(seed.toLong()).let { rnd ->
        glyphs.map { g -> Body(g.x, g.y, (rnd.nextFloat() - 0.5f) * textWidth * 0.2f, -rnd.nextFloat() * 200f, (rnd.nextFloat() - 0.5f) * 180f) }
    }
    private var floor = true
    private var simulatedMs = 0L
    private var settled = false

    @Synchronized override fun setFloor(enabled: Boolean) { floor = enabled; settled = false }

    /** Steps in 16 ms slices up to [nowMillis] since the start; null once settled and unchanged. */
    @Synchronized override fun advance(nowMillis: ULong): FfiDynamicsFrame? {
        if (settled) return null
        while (simulatedMs + STEP_MS <= nowMillis.toLong() && !settled) {
            simulatedMs += STEP_MS
            settled = step(STEP_MS / 1000f)
        }
        return FfiDynamicsFrame(glyphs.zip(bodies) { g, b ->
            FfiDynamicsPose(g, b.x, b.y, 1f, 1f, b.angle, b.opacity, listOf(1f, 1f, 1f, 1f))
        }, settled)
    }

    private fun step(dt: Float): Boolean = when (preset) {
        FfiDynamicsPreset.PHYSICS -> bodies.zip(glyphs).map { (b, g) ->
            b.vy += GRAVITY * dt
            b.x += b.vx * dt; b.y += b.vy * dt; b.angle += b.spin * dt
            val rest = floorY - g.h
            if (floor && b.y >= rest) {
                b.y = rest; b.vy = -b.vy * bounciness; b.vx *= 0.8f; b.spin *= 0.5f
                if (kotlin.math.abs(b.vy) < 30f) { b.vy = 0f; b.vx = 0f; b.spin = 0f }
            }
            if (floor) b.vy == 0f && b.y == rest else b.y > textHeight
        }.all { it }
        FfiDynamicsPreset.FLOAT -> bodies.map { b ->
            b.y -= 40f * dt; b.angle += b.spin * 0.1f * dt
            b.opacity = (b.opacity - dt / 2f).coerceAtLeast(0f)
            b.opacity == 0f
        }.all { it }
        FfiDynamicsPreset.SHAKE -> {
            val amp = (1f - simulatedMs / 1000f).coerceAtLeast(0f) * 6f
            bodies.zip(glyphs).forEachIndexed { i, (b, g) ->
                val phase = (simulatedMs / 16 + i) % 2 * 2 - 1
                b.x = g.x + amp * phase; b.y = g.y; b.angle = amp * phase / 2f
            }
            amp == 0f
        }
    }

    private companion object {
        const val STEP_MS = 16L
        const val GRAVITY = 2000f
    }
}
