package com.ixlaren.drop.ui.theme;

/**
 * Fixed size constants; several share a value but are separate fields.
 */
public abstract class FrostSize {
    public static final float appBar;
    public static final float button;
    public static final float buttonBig;
    public static final float buttonSmall;
    public static final float input;
    public static final float inputSmall;
    public static final float iconButton;
    public static final float iconButtonLarge;
    public static final float liftedRow;
    public static final float nav;
    public static final float playBar;
    public static final float row;
    public static final float rowTight;
    public static final float touch;

    static {
        // row and appBar are both 52, rowTight and buttonBig both 44, buttonSmall and iconButton
        // both 30; changing one leaves its twin as it is.
        row = 52;
        rowTight = 44;
        liftedRow = 54;
        button = 38;
        buttonSmall = 30;
        buttonBig = 44;
        input = 40;
        inputSmall = 34;
        iconButton = 30;
        iconButtonLarge = 36;
        appBar = 52;
        playBar = 40;
        nav = 74;
        // touch, at 48, is larger than both icon button sizes.
        touch = 48;
    }
}
