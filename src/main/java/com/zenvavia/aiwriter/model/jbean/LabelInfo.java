/*
 * Holds one label's id and name, with getters only; toString prints both inside single quotes.
 */
package com.zenvavia.aiwriter.model.jbean;

/**
 * A label as the server lists it.
 */
public class LabelInfo {
    private String labelId;
    private String labelName;

    public String getLabelId() {
        return labelId;
    }

    public String getLabelName() {
        return labelName;
    }

    @Override
    public String toString() {
        return "LabelInfo{labelId='" + labelId + "', labelName='" + labelName + "'}";
    }
}
