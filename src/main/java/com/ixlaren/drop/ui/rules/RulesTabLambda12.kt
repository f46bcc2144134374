/*
 * Holds the arguments of one of four row composables and calls that row again when invoked with a
 * Composer; classId, set by the constructor used, picks LevelHeader, GuildRow, ProfileRowMenu or
 * FontRow. first, second and extra are shared slots whose type changes with the row, so each
 * branch casts them back, and a wrong type for the chosen id throws ClassCastException. The
 * changed argument of invoke is not read; each branch passes fixed flags instead.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.text.font.FontFamily
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.online.control.BotState
import com.ixlaren.drop.online.control.ControlGuild
import com.ixlaren.drop.ui.control.GuildRow
import com.ixlaren.drop.ui.profiles.ProfileRowActions
import com.ixlaren.drop.ui.profiles.ProfileRowMenu
import com.ixlaren.drop.ui.settings.FontRow

/** Recompose callback that calls a row composable again with its captured arguments; [classId] picks the row. */
class RulesTabLambda12 private constructor(
    private val first: Any?,
    private val second: Any?,
    private val flag: Boolean,
    private val secondFlag: Boolean,
    private val function: Function0<Unit>,
    private val extra: Any?,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Ids 0 and 1 come only from the general constructor, and any id other than 0, 1 or 2
        // reaches the FontRow branch.
        when (classId) {
            0 -> LevelHeader(
                first as Level,
                second as LevelState,
                flag,
                secondFlag,
                function,
                extra as Function0<Unit>,
                composer,
                updateChangedFlags(1)
            )
            1 -> GuildRow(
                first as ControlGuild,
                second as String,
                flag,
                secondFlag,
                function,
                extra as Function1<BotState, Unit>,
                composer,
                updateChangedFlags(1)
            )
            // ProfileRowMenu takes flag before the update and the function after the actions, so
            // its argument order differs from the field order; it also gets 196609 where the other
            // rows get 1.
            2 -> ProfileRowMenu(
                first as ProfileMeta,
                flag,
                second as ListingUpdate,
                secondFlag,
                extra as ProfileRowActions,
                function,
                composer,
                updateChangedFlags(196609)
            )
            else -> FontRow(
                first as String,
                second as String,
                extra as FontFamily,
                flag,
                secondFlag,
                function,
                composer,
                updateChangedFlags(1)
            )
        }
    }

    /**
     * Puts update in second and actions in extra and fixes classId at 2; changed is accepted but
     * not kept.
     */
    constructor(
        meta: ProfileMeta,
        flag: Boolean,
        update: ListingUpdate,
        secondFlag: Boolean,
        actions: ProfileRowActions,
        function: Function0<Unit>,
        changed: Int
    ) : this(meta, update, flag, secondFlag, function, actions, 2)

    /**
     * Serves LevelHeader (0) and GuildRow (1), whose last callback goes in extra; changed is not
     * kept.
     */
    constructor(
        first: Any?,
        second: Any?,
        flag: Boolean,
        secondFlag: Boolean,
        function: Function0<Unit>,
        extra: Function<*>,
        changed: Int,
        classId: Int
    ) : this(first, second, flag, secondFlag, function, extra, classId)

    /**
     * Puts family in extra and fixes classId at 3, which lands in the FontRow branch.
     */
    constructor(
        label: String,
        detail: String,
        family: FontFamily,
        flag: Boolean,
        secondFlag: Boolean,
        function: Function0<Unit>,
        changed: Int
    ) : this(label, detail, flag, secondFlag, function, family, 3)
}
