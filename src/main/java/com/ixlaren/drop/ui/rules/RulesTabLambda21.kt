/*
 * Holds the arguments of RulesTab, FrostSubBar or LiftedRow and calls that composable again when
 * invoked; classId, fixed by the constructor used, picks which one. The fields are shared slots
 * whose meaning changes with the id, so each branch casts them back to its row's types. The two
 * Int fields swap roles: for RulesTab, firstInt is the level index and secondInt the changed
 * flags, while for the other two, firstInt holds changed and secondInt the defaults value.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostSubBar
import com.ixlaren.drop.ui.components.LiftedRow
import com.ixlaren.drop.ui.components.PowerState

/** Recompose callback that calls RulesTab, FrostSubBar or LiftedRow again with its captured arguments. */
class RulesTabLambda21 private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val firstInt: Int,
    private val fourth: Any?,
    private val modifier: Modifier,
    private val function: Function<*>,
    private val secondInt: Int,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            // The stored changed is passed with its lowest bit set through updateChangedFlags; the
            // incoming changed is not read.
            0 -> RulesTab(
                first as RulesViewModel,
                second as DropAppActions,
                third as Profile,
                firstInt,
                fourth as SettingsRepository.Settings,
                modifier,
                function as Function1<Profile, Unit>,
                composer,
                updateChangedFlags(secondInt or 1)
            )
            1 -> FrostSubBar(
                first as String,
                second as Function0<Unit>,
                modifier,
                third as String,
                fourth as PowerState,
                function as Function0<Unit>,
                composer,
                updateChangedFlags(firstInt or 1),
                secondInt
            )
            else -> LiftedRow(
                first as String,
                modifier,
                second as String,
                third as Function0<Unit>,
                fourth as Function2<Composer, Int, Unit>,
                function as Function3<Any?, Composer, Int, Unit>,
                composer,
                updateChangedFlags(firstInt or 1),
                secondInt
            )
        }
    }

    /**
     * RulesTab arguments map one to one onto the fields, with classId 0.
     */
    constructor(
        viewModel: RulesViewModel,
        actions: DropAppActions,
        profile: Profile,
        levelIndex: Int,
        settings: SettingsRepository.Settings,
        modifier: Modifier,
        function: Function1<Profile, Unit>,
        changed: Int
    ) : this(viewModel, actions, profile, levelIndex, settings, modifier, function, changed, 0)

    /**
     * For LiftedRow, subtitle goes to second, onClick to third, changed to firstInt and leading to
     * fourth, so the stored order differs from the parameter order.
     */
    constructor(
        title: String,
        modifier: Modifier,
        subtitle: String,
        onClick: Function0<Unit>,
        leading: Function2<Composer, Int, Unit>,
        trailing: Function3<Any?, Composer, Int, Unit>,
        changed: Int,
        defaults: Int
    ) : this(title, subtitle, onClick, changed, leading, modifier, trailing, defaults, 2)

    /**
     * For FrostSubBar, onBack sits in second and the power state in fourth, with classId 1.
     */
    constructor(
        title: String,
        onBack: Function0<Unit>,
        modifier: Modifier,
        subtitle: String,
        powerState: PowerState,
        onPower: Function0<Unit>,
        changed: Int,
        defaults: Int
    ) : this(title, onBack, subtitle, changed, powerState, modifier, onPower, defaults, 1)
}
