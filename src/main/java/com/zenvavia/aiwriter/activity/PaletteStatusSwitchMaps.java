/*
 * Lookup tables that turn an enum constant's ordinal into a small case number, for the palette
 * colors, the repository status and the pen cache status. Each array is sized by its enum's
 * values(), so there is one slot per constant. Any constant not assigned below keeps 0, which
 * matches none of the numbered cases. The two palette tables hold the same mapping, and so do the
 * two status tables. The fields are filled once, when the class is initialized, first the declared
 * initializer and then the static block.
 */
package com.zenvavia.aiwriter.activity;

import com.zenvavia.aiwriter.repository.Status;
import com.zenvavia.lib.pen.cache.PenCacheStatus;
import com.zenvavia.lib.pen.constants.PaletteColor;

public final class PaletteStatusSwitchMaps {
    /**
     * COLOR_0 through COLOR_7 map to 1 through 8 in that order, so a constant outside those eight
     * reads 0.
     */
    public static final int[] $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor = new int[PaletteColor.values().length];
    /**
     * Blank final, assigned exactly once inside the static block below.
     */
    public static final int[] $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$;
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$repository$Status;
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$repository$Status$;
    public static final int[] $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus;

    static {
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_0.ordinal()] = 1;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_1.ordinal()] = 2;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_2.ordinal()] = 3;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_3.ordinal()] = 4;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_4.ordinal()] = 5;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_5.ordinal()] = 6;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_6.ordinal()] = 7;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor[PaletteColor.COLOR_7.ordinal()] = 8;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$ = new int[PaletteColor.values().length];
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_0.ordinal()] = 1;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_1.ordinal()] = 2;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_2.ordinal()] = 3;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_3.ordinal()] = 4;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_4.ordinal()] = 5;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_5.ordinal()] = 6;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_6.ordinal()] = 7;
        $SwitchMap$com$zenvavia$lib$pen$constants$PaletteColor$[PaletteColor.COLOR_7.ordinal()] = 8;
        // SUCCESS, RUNNING and FAILED map to 1, 2 and 3, so a status that reads 2 through this
        // table is RUNNING.
        $SwitchMap$com$zenvavia$aiwriter$repository$Status = new int[Status.values().length];
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.RUNNING.ordinal()] = 2;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.FAILED.ordinal()] = 3;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$ = new int[Status.values().length];
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$[Status.RUNNING.ordinal()] = 2;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$[Status.FAILED.ordinal()] = 3;
        // The five listed cache states get 1 through 5, from FIRST_STROKE up to FINISHED.
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus = new int[PenCacheStatus.values().length];
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus[PenCacheStatus.FIRST_STROKE.ordinal()] = 1;
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus[PenCacheStatus.NEW_STROKE.ordinal()] = 2;
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus[PenCacheStatus.CLEARALL.ordinal()] = 3;
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus[PenCacheStatus.REMOVE_LAST.ordinal()] = 4;
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus[PenCacheStatus.FINISHED.ordinal()] = 5;
    }
}
