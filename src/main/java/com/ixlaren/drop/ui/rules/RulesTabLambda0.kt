/*
 * Bundles many small callbacks into one function object: each instance holds two captured values
 * and an arity tag, and invoke casts those values to the types that tag expects and runs that
 * branch. Tags 0 to 20 cause UI side effects, such as writing a Compose MutableState, calling a
 * view model or forwarding a value to a captured callback, and return Unit. Tags 21 to 23 build
 * kotlinx.serialization descriptors from a serial name and a sealed or enum serializer, and any
 * other tag builds a JSON name-to-index map. The runtime types of first and second must match the
 * tag, or the casts throw ClassCastException.
 */
package com.ixlaren.drop.ui.rules

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusOwner
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.market.EffectUse
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.online.ApiKeysRepository
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.online.TurnstileDelivery
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.TriggerOption
import com.ixlaren.drop.ui.rules.editor.VerbSpec
import com.ixlaren.drop.ui.rules.setups.SetupId
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.internal.namingStrategy

/** Runs one of several captured actions, chosen by [arity]. */
class RulesTabLambda0(
    private val first: Any?,
    private val second: Any?,
    private val arity: Int,
) : () -> Any? {

    /**
     * Takes the level second in its argument list but stores it as first, so branches that read
     * first as a Level, such as tags 0, 7 and 9, receive it.
     */
    constructor(second: Any?, level: Level, arity: Int) : this(level, second, arity)

    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // The when is the whole result: branches 0 to 20 yield Unit, 21 to 23 yield a
        // SerialDescriptor, and the else branch yields a Map<String, Int>.
        return when (arity) {
            0 -> {
                val level = first as Level
                (second as MutableState<Any?>).value = LevelSheetTarget(level)
                Unit
            }
            1 -> {
                (first as (Any?) -> Unit)((second as EffectUse).fx)
                Unit
            }
            2 -> {
                val owner = first as FocusOwner
                val function = second as (Boolean) -> Unit
                // Focus is cleared before the callback is told false, so the callback runs with
                // nothing focused.
                owner.clearFocus()
                function(false)
                Unit
            }
            3 -> {
                val model = first as MarketViewModel
                val id = (second as MarketListing).id
                // Only the listing's id reaches openUser.
                model.openUser(id)
                Unit
            }
            4 -> {
                (first as (Presets.Preset) -> Unit)(second as Presets.Preset)
                Unit
            }
            5 -> {
                val delivery = first as TurnstileDelivery
                val function = second as () -> Unit
                // finished is set before the callback runs, so the callback already sees the
                // delivery as finished.
                delivery.finished = true
                function()
                Unit
            }
            6 -> {
                (first as RulesViewModel).deleteRule(null, (second as Rule).id)
                Unit
            }
            7 -> {
                (second as (Any?) -> Unit)((first as Level).id)
                Unit
            }
            8 -> {
                (first as (FireGate) -> Unit)(second as FireGate)
                Unit
            }
            9 -> {
                (second as RulesActions).openRuleEditor((first as Level).id, null)
                Unit
            }
            10 -> {
                val model = first as RulesViewModel
                val function = second as () -> Unit
                // pendingLift is cleared before the callback runs, so the callback sees no pending
                // lift.
                model.pendingLift = null
                function()
                Unit
            }
            11 -> {
                (first as (Any?) -> Unit)((second as VerbSpec).tag)
                Unit
            }
            12 -> {
                (first as (List<*>) -> Unit)(second as List<*>)
                Unit
            }
            13 -> {
                val arch = first as Arch
                (second as MutableState<Any?>).value = arch
                Unit
            }
            14 -> {
                (first as (Any?) -> Unit)((second as TriggerOption).kind)
                Unit
            }
            15 -> {
                (first as (SetupId) -> Unit)(second as SetupId)
                Unit
            }
            16 -> {
                (first as (Rule) -> Unit)(second as Rule)
                Unit
            }
            17 -> {
                val model = first as SettingsViewModel
                val hint = second as String
                // update gets a function that copies the current settings with this hint added to
                // dismissedHints and every other field kept.
                model.update { it.copy(dismissedHints = it.dismissedHints + hint) }
                Unit
            }
            18 -> {
                val context = first as Context
                val created = second as ApiKeysRepository.Created
                val label = created.label
                val key = created.key
                // The safe cast makes manager null when the service is missing or is not a
                // ClipboardManager, and then nothing is copied.
                val manager = context.getSystemService("clipboard") as? ClipboardManager
                // The created key's label becomes the clip label and its key becomes the clip
                // text.
                manager?.setPrimaryClip(ClipData.newPlainText(label, key))
                Unit
            }
            19 -> {
                val model = first as IntegrationsViewModel
                val id = (second as ApiKeysRepository.Key).id
                model.revokeKey(id)
                Unit
            }
            20 -> {
                val text = first as String
                (second as MutableState<Any?>).value = text
                Unit
            }
            21 -> {
                val serialName = first as String
                val serializer = second as SealedClassSerializer<*>
                // Builds a SEALED descriptor with two elements, a String "type" and a contextual
                // "value"; for example, a base class named Shape gives the value descriptor the
                // name kotlinx.serialization.Sealed<Shape>.
                buildSerialDescriptor(serialName, PolymorphicKind.SEALED, emptyArray()) {
                    element("type", String.serializer().descriptor)
                    element(
                        "value",
                        buildSerialDescriptor(
                            "kotlinx.serialization.Sealed<${serializer.baseClass.simpleName}>",
                            SerialKind.CONTEXTUAL,
                        ),
                    )
                }
            }
            22 -> {
                val serializer = first as EnumSerializer<*>
                val serialName = second as String
                // An overridden descriptor wins; otherwise one non-optional element is added per
                // enum constant under its name, so an enum with three constants gives a descriptor
                // with three elements.
                serializer.overriddenDescriptor ?: run {
                    val values = serializer.values
                    val descriptor = EnumDescriptor(serialName, values.size)
                    for (value in values) {
                        descriptor.addElement(value.name, false)
                    }
                    descriptor
                }
            }
            23 -> {
                val serialName = first as String
                val serializer = second as EnumSerializer<*>
                buildSerialDescriptor(serialName, SerialKind.ENUM, emptyArray()) {
                    serializer.values.forEach {
                        // Each constant becomes an OBJECT element named after the enum; for
                        // example, serialName Color and constant RED give Color.RED.
                        element(it.name, buildSerialDescriptor("$serialName.${it.name}", StructureKind.OBJECT))
                    }
                }
            }
            else -> {
                // Maps every alternative JSON name of an element, and its strategy-transformed name,
                // to that element's index.
                val descriptor = first as SerialDescriptor
                val json = second as Json
                val map = LinkedHashMap<String, Int>()
                // The strategy comes from the descriptor and the Json configuration; when it is
                // null, only @JsonNames names are mapped.
                val strategy = descriptor.namingStrategy(json)
                val elementsCount = descriptor.elementsCount
                for (i in 0 until elementsCount) {
                    // singleOrNull yields null both when the element has no JsonNames and when it
                    // has more than one, so in either case the element adds no alternative names.
                    val names = descriptor.getElementAnnotations(i).filterIsInstance<JsonNames>().singleOrNull()
                    if (names != null) {
                        for (name in names.names) {
                            // kind only chooses the wording of the error message.
                            val kind = if (descriptor.kind == SerialKind.ENUM) "enum value" else "property"
                            // The duplicate check covers alternative names only: if elements 0 and
                            // 1 both list "a", reaching "a" for element 1 throws
                            // UnknownFieldException naming both elements.
                            if (map.containsKey(name)) {
                                val message = "The suggested name '" + name + "' for " + kind + " " +
                                    descriptor.getElementName(i) + " is already one of the names for " +
                                    kind + " " +
                                    descriptor.getElementName(map.getValue(name)) + " in " + descriptor
                                throw UnknownFieldException(message)
                            }
                            map[name] = i
                        }
                    }
                    if (strategy != null) {
                        // The strategy-transformed name is stored without the duplicate check, so
                        // it replaces any earlier entry under the same key.
                        map[strategy.serialNameForJson(descriptor, i, descriptor.getElementName(i))] = i
                    }
                }
                // When no names were mapped, the shared emptyMap is returned instead of the empty
                // LinkedHashMap.
                if (map.isEmpty()) emptyMap<String, Int>() else map
            }
        }
    }
}
