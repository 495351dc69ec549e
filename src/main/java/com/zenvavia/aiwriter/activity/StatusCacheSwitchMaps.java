/*
 * Two ordinal-to-case tables. The repository status is fully mapped, with SUCCESS 1, RUNNING 2 and
 * FAILED 3. In the pen cache status table only FINISHED maps to 1, so every other cache state
 * reads 0.
 */
package com.zenvavia.aiwriter.activity;

import com.zenvavia.aiwriter.repository.Status;
import com.zenvavia.lib.pen.cache.PenCacheStatus;

public final class StatusCacheSwitchMaps {
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$repository$Status = new int[Status.values().length];
    public static final int[] $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus;

    static {
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.RUNNING.ordinal()] = 2;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.FAILED.ordinal()] = 3;
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus = new int[PenCacheStatus.values().length];
        $SwitchMap$com$zenvavia$lib$pen$cache$PenCacheStatus[PenCacheStatus.FINISHED.ordinal()] = 1;
    }
}
