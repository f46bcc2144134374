package com.ixlaren.drop.ui.theme;

import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

/**
 * Shared text styles built once at class load.
 */
public final class FrostType {
    public static final TextStyle button;
    public static final TextStyle display;
    public static final TextStyle kicker;
    public static final TextStyle mono;
    public static final TextStyle navLabel;
    public static final TextStyle sectionLabel;
    public static final TextStyle tag;
    public static final TextStyle value;

    static {
        long sp = TextUnitKt.getSp(24);
        // Line height 29 is set only here, for the 24 sp display size; the last argument marks
        // which parameters take defaults and must change whenever an argument is added or dropped.
        display = new TextStyle(0L, sp, FontWeight.Bold, ThemeKt.Unbounded, TextUnitKt.getEm(-0.01), null, 0, TextUnitKt.getSp(29), 16645977);
        long sp2 = TextUnitKt.getSp(11);
        // Weight 650 lies between SemiBold (600) and Bold (700).
        FontWeight fontWeight = new FontWeight(650);
        sectionLabel = new TextStyle(0L, sp2, fontWeight, ThemeKt.Mono, TextUnitKt.getEm(0.1), null, 0, 0L, 16777049);
        long sp3 = TextUnitKt.getSp(11);
        FontWeight fontWeight2 = FontWeight.SemiBold;
        kicker = new TextStyle(0L, sp3, fontWeight2, ThemeKt.Mono, TextUnitKt.getEm(0.12), null, 0, 0L, 16777049);
        // Fractional sizes 10.5, 12.5 and 9.5 go through pack with the same unit constant each
        // time; keep that constant identical.
        long pack = TextUnitKt.pack(4294967296L, 10.5f);
        // mono and value set no letter spacing, which is why their default mask differs from the
        // others.
        mono = new TextStyle(0L, pack, fontWeight2, ThemeKt.Mono, 0L, null, 0, 0L, 16777177);
        long sp4 = TextUnitKt.getSp(12);
        value = new TextStyle(0L, sp4, FontWeight.Medium, ThemeKt.Mono, 0L, null, 0, 0L, 16777177);
        long pack2 = TextUnitKt.pack(4294967296L, 12.5f);
        button = new TextStyle(0L, pack2, fontWeight2, ThemeKt.Mono, TextUnitKt.getEm(0.01), null, 0, 0L, 16777049);
        long pack3 = TextUnitKt.pack(4294967296L, 9.5f);
        navLabel = new TextStyle(0L, pack3, fontWeight2, ThemeKt.Mono, TextUnitKt.getEm(0.06), null, 0, 0L, 16777049);
        long pack4 = TextUnitKt.pack(4294967296L, 9.5f);
        tag = new TextStyle(0L, pack4, FontWeight.Bold, ThemeKt.Mono, TextUnitKt.getEm(0.08), null, 0, 0L, 16777049);
    }
}
