package com.zenvavia.aiwriter.model.jbean;

/**
 * The answer of note/label/edit/: the id of the label added, renamed or deleted.
 */
public class NoteLabelEditBean {
    private String labelId;

    public String getLabelId() {
        return labelId;
    }

    @Override
    public String toString() {
        return "NoteLabelEditBean{labelId='" + labelId + "'}";
    }
}
