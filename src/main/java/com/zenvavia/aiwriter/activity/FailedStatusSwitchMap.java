/*
 * Lookup table from a Status ordinal to a case number, where FAILED maps to 1 and every other
 * constant stays 0.
 */
package com.zenvavia.aiwriter.activity;

import com.zenvavia.aiwriter.repository.Status;

public final class FailedStatusSwitchMap {
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$repository$Status = new int[Status.values().length];

    static {
        $SwitchMap$com$zenvavia$aiwriter$repository$Status[Status.FAILED.ordinal()] = 1;
    }
}
