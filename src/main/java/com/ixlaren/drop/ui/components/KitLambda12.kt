/*
 * Re-invokes SwitchRow for classId 0 and PermissionsPage otherwise, casting second and third back
 * to the callback or Modifier each expects.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.onboarding.PermissionsPage

/** Recompose callbacks that re-run [SwitchRow] or [PermissionsPage] with the captured arguments. */
@Composable
fun KitLambda12(classId: Int, text: String, flag: Boolean, second: Any?, third: Any?, fifth: Boolean) {
        when (classId) {
            0 -> {
                SwitchRow(
                    text,
                    flag,
                    second as ((Boolean) -> Unit),
                    third as Modifier,
                    fifth,
                )
            }

            else -> {
                // fifth moves ahead of the two callbacks here, while SwitchRow takes it last.
                PermissionsPage(
                    text,
                    flag,
                    fifth,
                    second as (() -> Unit),
                    third as (() -> Unit),
                )
            }
        }
}
