package com.ixlaren.drop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme colours fixed at class load and never reassigned.
 */
object DropColors {
    val Acc: Color
    val AccHi: Color
    val AccInk: Color
    val AccSoft: Color
    val App: Color
    val Black: Color
    val Cyan: Color
    val Edge: Color
    val Elev: Color
    val Err: Color
    val Faint: Color
    val Glass: Color
    val Hair: Color
    val Ink3: Color
    val InkCool: Color
    val InkFaint: Color
    val InkWarm: Color
    val Lift: Color
    val Lift2: Color
    val LineWeak: Color
    val Magenta: Color
    val Mut: Color
    val Ok: Color
    val Red: Color
    val Rp: Color
    val Scrim: Color
    val Sf: Color
    val Stage: Color
    val SurfaceRaised: Color
    val Tx: Color
    val Warn: Color
    val White: Color
    @JvmField val initialized: Int

    init {
        Acc = Color(4293961432L)
        AccHi = Color(4294427880L)
        AccInk = Color(4281012004L)
        AccSoft = Color(619751128L)
        // Cyan and Ok are built from the same literal but in separate calls, so editing one leaves
        // the other as it is.
        Cyan = Color(4288602090L)
        App = Color(4278913043L)
        // computed but not kept
        Color(4278650124L)
        Sf = Color(4279636255L)
        Stage = Color(4278781713L)
        Tx = Color(4294110966L)
        Mut = Color(4289438388L)
        Ok = Color(4288602090L)
        Err = Color(4294941338L)
        Warn = Color(4294292772L)
        Lift = Color(200470262L)
        Lift2 = Color(334687990L)
        Glass = Color(2483553805L)
        // computed but not kept
        Color(3507884319L)
        Hair = Color(267579126L)
        Edge = Color(251658239L)
        Scrim = Color(2651327244L)
        // Aliases copy fields assigned above, so they must stay below them; changing App, Tx, Mut,
        // Acc or Err also changes Black, White, Faint, Magenta or Red.
        Black = App
        SurfaceRaised = Color(4279504925L)
        White = Tx
        Faint = Mut
        Magenta = Acc
        Red = Err
        // The market's names for the same inks, lines and surfaces.
        InkWarm = Tx
        InkCool = Mut
        InkFaint = Faint
        Ink3 = Faint
        LineWeak = Hair
        Elev = SurfaceRaised
        Rp = Lift
        // Only set; nothing in this class reads it.
        initialized = 0
    }
}
