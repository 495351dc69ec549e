/*
 * Maps FileType constants to small case numbers through two arrays indexed by ordinal: DOT_FILE
 * gives 1, AUDIO_FILE 2 and IMG_FILE 3, while every other constant reads 0. Both arrays are filled
 * once in the static block with the same values.
 */
package com.zenvavia.aiwriter.oss;

import com.zenvavia.aiwriter.constants.FileType;

public final class FileTypeSwitchMap {
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$constants$FileType = new int[FileType.values().length];
    public static final int[] $SwitchMap$com$zenvavia$aiwriter$constants$FileType$;

    static {
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType[FileType.DOT_FILE.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType[FileType.AUDIO_FILE.ordinal()] = 2;
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType[FileType.IMG_FILE.ordinal()] = 3;
        // The second array is created only here, after the first array's entries are set, since it
        // is a blank final field.
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType$ = new int[FileType.values().length];
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType$[FileType.DOT_FILE.ordinal()] = 1;
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType$[FileType.AUDIO_FILE.ordinal()] = 2;
        $SwitchMap$com$zenvavia$aiwriter$constants$FileType$[FileType.IMG_FILE.ordinal()] = 3;
    }
}
