package com.zenvavia.aiwriter.model.jbean;

/**
 * The answer of note/recognize/upload/; the app only logs it.
 */
public class RecognizeUploadBean {
    @Override
    public String toString() {
        return "RecognizeUploadBean{}";
    }
}
