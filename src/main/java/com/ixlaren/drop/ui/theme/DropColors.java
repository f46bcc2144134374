package com.ixlaren.drop.ui.theme;

import androidx.compose.ui.graphics.Brush;

/**
 * Theme colours fixed at class load and never reassigned.
 */
public abstract class DropColors {
    public static final long Acc;
    public static final long AccHi;
    public static final long AccInk;
    public static final long AccSoft;
    public static final long App;
    public static final long Black;
    public static final long Cyan;
    public static final long Edge;
    public static final long Err;
    public static final long Faint;
    public static final long Glass;
    public static final long Hair;
    public static final long Lift;
    public static final long Lift2;
    public static final long Magenta;
    public static final long Mut;
    public static final long Ok;
    public static final long Red;
    public static final long Scrim;
    public static final long Sf;
    public static final long Stage;
    public static final long SurfaceRaised;
    public static final long Tx;
    public static final long Warn;
    public static final long White;
    public static final int initialized;

    static {
        Acc = Brush.Color(4293961432L);
        AccHi = Brush.Color(4294427880L);
        AccInk = Brush.Color(4281012004L);
        AccSoft = Brush.Color(619751128);
        // Cyan and Ok are built from the same literal but in separate calls, so editing one leaves
        // the other as it is.
        Cyan = Brush.Color(4288602090L);
        App = Brush.Color(4278913043L);
        // computed but not kept
        Brush.Color(4278650124L);
        Sf = Brush.Color(4279636255L);
        Stage = Brush.Color(4278781713L);
        Tx = Brush.Color(4294110966L);
        Mut = Brush.Color(4289438388L);
        Ok = Brush.Color(4288602090L);
        Err = Brush.Color(4294941338L);
        Warn = Brush.Color(4294292772L);
        Lift = Brush.Color(200470262);
        Lift2 = Brush.Color(334687990);
        Glass = Brush.Color(2483553805L);
        // computed but not kept
        Brush.Color(3507884319L);
        Hair = Brush.Color(267579126);
        Edge = Brush.Color(251658239);
        Scrim = Brush.Color(2651327244L);
        // Aliases copy fields assigned above, so they must stay below them; changing App, Tx, Mut,
        // Acc or Err also changes Black, White, Faint, Magenta or Red.
        Black = App;
        SurfaceRaised = Brush.Color(4279504925L);
        White = Tx;
        Faint = Mut;
        Magenta = Acc;
        Red = Err;
        // Only set; nothing in this class reads it.
        initialized = 0;
    }
}
