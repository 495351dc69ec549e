package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.PenError;

/** Errors of the pen link. */
public interface PenErrorListener {
    void onError(PenError error);

    void onNotifyError(PenError error);
}
