/*
 * Two ordinal-to-case tables for the repository status. The first maps only SUCCESS to 1 and
 * leaves RUNNING and FAILED at 0, while the second maps SUCCESS, RUNNING and FAILED to 1, 2 and 3.
 */
package com.zenvavia.aiwriter.activity;

import com.zenvavia.aiwriter.repository.Status;

public final class StatusSwitchMaps {
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$repository$Status = new int[Status.values().length];
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$repository$Status$;

    static {
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$ = new int[Status.values().length];
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$[Status.RUNNING.ordinal()] = 2;
        $SwitchMap$com$zenvavia$aiwriter$repository$Status$[Status.FAILED.ordinal()] = 3;
    }
}
