/*
 * Stores the arguments of one of two composable calls so invoke can make the call later: classId 0
 * replays DropRoot with an AppLink, and 1 replays SetupBar with content. The payload slot holds
 * whichever object that call needs, and invoke casts it back by classId.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.Composable
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.onboarding.SetupBar

public class DropAppKtLambda4 private constructor(
    public val payload: Any?,
    public val classId: Int,
    public val firstNumber: Int,
    public val secondNumber: Int,
) {

    // The trailing argument is accepted but not stored.
    public constructor(firstNumber: Int, link: AppLink, secondNumber: Int, changed: Int) : this(
        link,
        0,
        firstNumber,
        secondNumber
    )

    /**
     * The content lambda goes into payload, the same slot the AppLink uses for id 0.
     */
    public constructor(firstNumber: Int, secondNumber: Int, content: @Composable () -> Unit, changed: Int) : this(
        content,
        1,
        firstNumber,
        secondNumber
    )

    @Suppress("UNCHECKED_CAST")
    @Composable
    public operator fun invoke() {
        // Any id other than 0 goes to SetupBar; the two public constructors only ever set 0 or 1.
        when (this.classId) {
            0 -> DropRoot(this.firstNumber, this.payload as AppLink, this.secondNumber)
            else -> SetupBar(this.firstNumber, this.secondNumber, this.payload as @Composable () -> Unit)
        }
    }
}
