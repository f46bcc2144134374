/*
 * Turns one value from a settings control into a view-model change, with the branch chosen by the
 * fixed classId given at construction. Boolean branches pass the value to viewModel.update wrapped
 * in RulesTabKtExternalSyntheticLambda11 with a branch-specific code. Int branches wrap it in
 * MarketDetailSheetsKtExternalSyntheticLambda22. Two branches differ: one starts the mic test, and
 * one builds and returns an object.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$2$1$invoke$$inlined$onDispose$1`
import com.ixlaren.drop.ui.market.MarketDetailSheetsKtExternalSyntheticLambda22
import com.ixlaren.drop.ui.rules.RulesTabKtExternalSyntheticLambda11

/**
 * Shared settings callback; [classId] selects which setting the value is applied to.
 */
class SettingsAboutPageKtExternalSyntheticLambda0(val viewModel: SettingsViewModel, val classId: Int) :
    Function1<Any?, Any?> {

    /**
     * The value is cast per branch, so a wrong type or null value throws instead of being skipped.
     * Example: classId 4 with the value 3 calls update with
     * MarketDetailSheetsKtExternalSyntheticLambda22(3, 6).
     */
    override fun invoke(value: Any?): Any? {
        when (classId) {
            // The code comes first here and the Boolean second, while the Int branches put the
            // value first and the code second.
            0 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(4, value as Boolean))
            1 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(5, value as Boolean))
            2 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(6, value as Boolean))
            3 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(7, value as Boolean))
            4 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 6))
            5 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(8, value as Boolean))
            6 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 9))
            // A false value does nothing here, so nothing stops the test.
            7 -> if (value as Boolean) {
                viewModel.startMicTest()
            }
            // The incoming value is ignored, update is not called, and the caller gets this object
            // back rather than Unit.
            8 -> return `AndroidPopup_androidKt$Popup$2$1$invoke$$inlined$onDispose$1`(17, viewModel)
            9 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(14, value as Boolean))
            10 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(13, value as Boolean))
            11 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(12, value as Boolean))
            12 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 8))
            13 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 7))
            14 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(10, value as Boolean))
            15 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(9, value as Boolean))
            16 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(11, value as Boolean))
            17 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(21, value as Boolean))
            18 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 14))
            19 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 15))
            20 -> viewModel.update(MarketDetailSheetsKtExternalSyntheticLambda22(value as Int, 13))
            21 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(22, value as Boolean))
            22 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(19, value as Boolean))
            23 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(20, value as Boolean))
            24 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(16, value as Boolean))
            25 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(23, value as Boolean))
            26 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(18, value as Boolean))
            27 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(17, value as Boolean))
            // Any classId outside 0 to 28, including negatives, falls to the else branch, which
            // uses code 25.
            28 -> viewModel.update(RulesTabKtExternalSyntheticLambda11(15, value as Boolean))
            else -> viewModel.update(RulesTabKtExternalSyntheticLambda11(25, value as Boolean))
        }
        // Every branch except 8 ends here, so callers see Unit.
        return Unit
    }
}
