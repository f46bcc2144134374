package uniffi.drop_ffi

import java.nio.ByteBuffer

@OptIn(ExperimentalStdlibApi::class)
public object FfiConverterTypeFfiAction : FfiConverterRustBuffer<FfiAction>{
    /**
     * Consumes exactly the bytes that one write of the same value produced. The buffer position
     * ends after the last field, so the next value can be read from the same buffer.
     */
    override fun read(buf: ByteBuffer): FfiAction {
        // Tags start at 1, not 0. A tag outside 1 to 16 throws RuntimeException after the 4 tag
        // bytes are already consumed, leaving the buffer mid-value.
        return when(buf.getInt()) {
            // Arguments are evaluated top to bottom, so their order is the wire order. region,
            // endsAtMs and style may be null, which changes the encoded length.
            1 -> FfiAction.StartEffect(
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
                FfiConverterTypeFfiScope.read(buf),
                FfiConverterOptionalTypeFfiRect.read(buf),
                FfiConverterTypeFfiEnvelope.read(buf),
                FfiConverterOptionalULong.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            2 -> FfiAction.UpdateEffectRegion(
                FfiConverterULong.read(buf),
                FfiConverterTypeFfiRect.read(buf),
            )
            3 -> FfiAction.StopEffect(
                FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
            )
            // Both strings share a type, so swapping their order would still decode without error
            // but put bgHex into word and word into bgHex.
            4 -> FfiAction.Flash(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
            )
            5 -> FfiAction.PlayAudio(
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterFloat.read(buf),
                FfiConverterULong.read(buf),
            )
            6 -> FfiAction.StopAudio(
                FfiConverterString.read(buf),
            )
            // Carries no payload: the tag alone is the whole value, and the same object is
            // returned every time.
            7 -> FfiAction.StopAllAudio
            8 -> FfiAction.LevelChanged(
                FfiConverterUInt.read(buf),
                FfiConverterString.read(buf),
            )
            9 -> FfiAction.AdjustSystemVolume(
                FfiConverterULong.read(buf),
                FfiConverterFloat.read(buf),
            )
            10 -> FfiAction.RestoreSystemVolume(
                FfiConverterULong.read(buf),
            )
            11 -> FfiAction.OpenShock(
                FfiConverterTypeFfiShockKind.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterULong.read(buf),
            )
            12 -> FfiAction.Buttplug(
                FfiConverterULong.read(buf),
                FfiConverterTypeFfiButtplugOutput.read(buf),
                FfiConverterTypeFfiButtplugValue.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            13 -> FfiAction.ButtplugEnd(
                FfiConverterULong.read(buf),
                FfiConverterTypeFfiButtplugOutput.read(buf),
                FfiConverterTypeFfiButtplugEndAction.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            14 -> FfiAction.ChasterAddTime(
                FfiConverterUInt.read(buf),
            )
            15 -> FfiAction.SendNotification(
                FfiConverterString.read(buf),
                FfiConverterSequenceString.read(buf),
                FfiConverterBoolean.read(buf),
            )
            16 -> FfiAction.VarChanged(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Counts the bytes write emits for value, so each branch must stay in step with its write
     * branch. With ULong taking 8 bytes, StopEffect is 4 + 8 + 8 = 20 bytes and StopAllAudio is
     * just the 4-byte tag. Branches with strings, sequences or optionals vary with content, such
     * as a null versus non-null style.
     */
    override fun allocationSize(value: FfiAction) = when(value) {
        is FfiAction.StartEffect -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
                + FfiConverterString.allocationSize(value.effect)
                + FfiConverterTypeFfiScope.allocationSize(value.scope)
                + FfiConverterOptionalTypeFfiRect.allocationSize(value.region)
                + FfiConverterTypeFfiEnvelope.allocationSize(value.envelope)
                + FfiConverterOptionalULong.allocationSize(value.endsAtMs)
                + FfiConverterUInt.allocationSize(value.z)
                + FfiConverterBoolean.allocationSize(value.creatorFire)
                + FfiConverterOptionalString.allocationSize(value.style)
            )
        }
        is FfiAction.UpdateEffectRegion -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
                + FfiConverterTypeFfiRect.allocationSize(value.region)
            )
        }
        is FfiAction.StopEffect -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
                + FfiConverterULong.allocationSize(value.decayMs)
            )
        }
        is FfiAction.Flash -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.bgHex)
                + FfiConverterString.allocationSize(value.word)
                + FfiConverterULong.allocationSize(value.durationMs)
            )
        }
        is FfiAction.PlayAudio -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.asset)
                + FfiConverterBoolean.allocationSize(value.looped)
                + FfiConverterFloat.allocationSize(value.volume)
                + FfiConverterULong.allocationSize(value.play)
            )
        }
        is FfiAction.StopAudio -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.asset)
            )
        }
        is FfiAction.StopAllAudio -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is FfiAction.LevelChanged -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterUInt.allocationSize(value.index)
                + FfiConverterString.allocationSize(value.levelId)
            )
        }
        is FfiAction.AdjustSystemVolume -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
                + FfiConverterFloat.allocationSize(value.delta)
            )
        }
        is FfiAction.RestoreSystemVolume -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
            )
        }
        is FfiAction.OpenShock -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeFfiShockKind.allocationSize(value.kind)
                + FfiConverterUInt.allocationSize(value.intensity)
                + FfiConverterULong.allocationSize(value.durationMs)
            )
        }
        is FfiAction.Buttplug -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
                + FfiConverterTypeFfiButtplugOutput.allocationSize(value.output)
                + FfiConverterTypeFfiButtplugValue.allocationSize(value.value)
                + FfiConverterBoolean.allocationSize(value.force)
                + FfiConverterOptionalString.allocationSize(value.device)
            )
        }
        is FfiAction.ButtplugEnd -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.instance)
                + FfiConverterTypeFfiButtplugOutput.allocationSize(value.output)
                + FfiConverterTypeFfiButtplugEndAction.allocationSize(value.onEnd)
                + FfiConverterOptionalString.allocationSize(value.device)
            )
        }
        is FfiAction.ChasterAddTime -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterUInt.allocationSize(value.seconds)
            )
        }
        is FfiAction.SendNotification -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.text)
                + FfiConverterSequenceString.allocationSize(value.to)
                + FfiConverterBoolean.allocationSize(value.push)
            )
        }
        is FfiAction.VarChanged -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.name)
                + FfiConverterString.allocationSize(value.text)
            )
        }
    }

    /**
     * Puts the tag first, then fields in the order read expects. The tag numbers here must mirror
     * the branches in read.
     */
    override fun write(value: FfiAction, buf: ByteBuffer) {
        when(value) {
            is FfiAction.StartEffect -> {
                // Tag 1 pairs with read's first branch. Changing it on one side only makes read
                // build a different variant.
                buf.putInt(1)
                FfiConverterULong.write(value.instance, buf)
                FfiConverterString.write(value.effect, buf)
                FfiConverterTypeFfiScope.write(value.scope, buf)
                // region is optional, so the encoding records whether it is null before any rect
                // follows.
                FfiConverterOptionalTypeFfiRect.write(value.region, buf)
                FfiConverterTypeFfiEnvelope.write(value.envelope, buf)
                FfiConverterOptionalULong.write(value.endsAtMs, buf)
                FfiConverterUInt.write(value.z, buf)
                FfiConverterBoolean.write(value.creatorFire, buf)
                FfiConverterOptionalString.write(value.style, buf)
                Unit
            }
            is FfiAction.UpdateEffectRegion -> {
                buf.putInt(2)
                FfiConverterULong.write(value.instance, buf)
                FfiConverterTypeFfiRect.write(value.region, buf)
                Unit
            }
            is FfiAction.StopEffect -> {
                buf.putInt(3)
                FfiConverterULong.write(value.instance, buf)
                FfiConverterULong.write(value.decayMs, buf)
                Unit
            }
            is FfiAction.Flash -> {
                buf.putInt(4)
                FfiConverterString.write(value.bgHex, buf)
                FfiConverterString.write(value.word, buf)
                FfiConverterULong.write(value.durationMs, buf)
                Unit
            }
            is FfiAction.PlayAudio -> {
                buf.putInt(5)
                FfiConverterString.write(value.asset, buf)
                FfiConverterBoolean.write(value.looped, buf)
                FfiConverterFloat.write(value.volume, buf)
                FfiConverterULong.write(value.play, buf)
                Unit
            }
            is FfiAction.StopAudio -> {
                buf.putInt(6)
                FfiConverterString.write(value.asset, buf)
                Unit
            }
            is FfiAction.StopAllAudio -> {
                // Nothing follows the tag, matching read, which returns StopAllAudio without
                // consuming more bytes.
                buf.putInt(7)
                Unit
            }
            is FfiAction.LevelChanged -> {
                buf.putInt(8)
                FfiConverterUInt.write(value.index, buf)
                FfiConverterString.write(value.levelId, buf)
                Unit
            }
            is FfiAction.AdjustSystemVolume -> {
                buf.putInt(9)
                FfiConverterULong.write(value.instance, buf)
                FfiConverterFloat.write(value.delta, buf)
                Unit
            }
            is FfiAction.RestoreSystemVolume -> {
                buf.putInt(10)
                FfiConverterULong.write(value.instance, buf)
                Unit
            }
            is FfiAction.OpenShock -> {
                buf.putInt(11)
                FfiConverterTypeFfiShockKind.write(value.kind, buf)
                FfiConverterUInt.write(value.intensity, buf)
                FfiConverterULong.write(value.durationMs, buf)
                Unit
            }
            is FfiAction.Buttplug -> {
                buf.putInt(12)
                FfiConverterULong.write(value.instance, buf)
                FfiConverterTypeFfiButtplugOutput.write(value.output, buf)
                FfiConverterTypeFfiButtplugValue.write(value.value, buf)
                FfiConverterBoolean.write(value.force, buf)
                FfiConverterOptionalString.write(value.device, buf)
                Unit
            }
            is FfiAction.ButtplugEnd -> {
                buf.putInt(13)
                FfiConverterULong.write(value.instance, buf)
                FfiConverterTypeFfiButtplugOutput.write(value.output, buf)
                FfiConverterTypeFfiButtplugEndAction.write(value.onEnd, buf)
                FfiConverterOptionalString.write(value.device, buf)
                Unit
            }
            is FfiAction.ChasterAddTime -> {
                buf.putInt(14)
                FfiConverterUInt.write(value.seconds, buf)
                Unit
            }
            is FfiAction.SendNotification -> {
                buf.putInt(15)
                FfiConverterString.write(value.text, buf)
                // to may be empty. The sequence encoding carries its own element count so read
                // knows how many strings follow, and push is read only after all of them.
                FfiConverterSequenceString.write(value.to, buf)
                FfiConverterBoolean.write(value.push, buf)
                Unit
            }
            is FfiAction.VarChanged -> {
                buf.putInt(16)
                FfiConverterString.write(value.name, buf)
                FfiConverterString.write(value.text, buf)
                Unit
            }
        }
    }
}
