/*
 * Each instance is a no-argument callback that passes one constant to the wrapped function, and
 * the integer given at construction picks that constant. The constants are numbers, strings, a
 * GuildPatch, a PublishEntry.New or a SetupPath value, and any id outside 0 to 28 sends null.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.online.control.GuildPatch
import com.ixlaren.drop.ui.onboarding.SetupPath
import com.ixlaren.drop.unlock.MobileUnlock

/** Click handlers that pass a fixed value to [function], selected by [classId]. */
internal class MarketHomeLambda1(private val classId: Int, private val function: (Any?) -> Unit) : () -> Unit {
    override fun invoke() {
        // classId alone decides the payload, so changing one case changes every caller built with
        // that id.
        when (classId) {
            0 -> function(2)
            1 -> function("")
            2 -> function(GuildPatch(myBubbleKind = ""))
            // Ids 3 and 4 send the same value, as do ids 1 and 9.
            3 -> function(PublishEntry.New(kind = 3))
            4 -> function(PublishEntry.New(kind = 3))
            5 -> function(SetupPath.Control)
            6 -> function(SetupPath.Solo)
            7 -> function(-1)
            8 -> function(1)
            9 -> function("")
            // Ids 10 through 28 send fixed lowercase keys in this order, so reordering the cases
            // changes which key an existing id sends.
            10 -> function("licenses")
            11 -> function("media")
            12 -> function("session")
            13 -> function("debug")
            14 -> function("detvisual")
            15 -> function("dettext")
            16 -> function("detaudio")
            17 -> function("detfacial")
            18 -> function("openshock")
            19 -> function("intiface")
            20 -> function("chaster")
            21 -> function("puppyclicker")
            22 -> function("apikeys")
            23 -> function("capture")
            24 -> function("detection")
            25 -> function("integrations")
            26 -> function("accessibility")
            27 -> function("advanced")
            28 -> function("about")
            else -> {
                MobileUnlock.AccountRequest.SignIn
                // Negative ids and ids above 28 end here.
                function(null)
            }
        }
    }
}
