/*
 * Re-invokes one of two composables with captured arguments when Compose calls it with a composer.
 * The four-argument constructor sets id 0, which calls RulesBanners; the three-argument one sets
 * id 1, which calls BatteryOptimisationRow. The receiver field holds either actions or text, and
 * the cast in invoke works only because each constructor sets the matching id.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.settings.BatteryOptimisationRow

class RulesHomeLambda10 : Function2<Composer, Int, Unit> {
    val `$id$class`: Int
    val `$flag`: Boolean
    val `$receiver`: Any
    val `$changed`: Int

    constructor(`$changed`: Int, `$text`: String, `$flag`: Boolean) {
        this.`$id$class` = 1
        this.`$flag` = `$flag`
        this.`$receiver` = `$text`
        this.`$changed` = `$changed`
    }

    constructor(`$onRequest`: DropAppActions, `$changed`: Int, `$flag`: Boolean, `$$changed`: Int) {
        this.`$id$class` = 0
        this.`$receiver` = `$onRequest`
        this.`$changed` = `$changed`
        this.`$flag` = `$flag`
    }

    override fun invoke(composer: Composer, changed: Int) {
        when (this.`$id$class`) {
            0 -> {
                RulesBanners(this.`$receiver` as DropAppActions, this.`$changed`, this.`$flag`, composer, updateChangedFlags(1))
            }
            else -> {
                // OR-ing 1 sets the lowest bit of the captured flags before updateChangedFlags
                // adjusts them for this call.
                BatteryOptimisationRow(this.`$flag`, this.`$receiver` as String, composer, updateChangedFlags(this.`$changed` or 1))
            }
        }
    }
}
