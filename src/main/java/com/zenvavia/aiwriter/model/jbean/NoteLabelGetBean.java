/*
 * Wraps the LabelInfo list; toString prints each entry's own toString, or null when the list is
 * null.
 */
package com.zenvavia.aiwriter.model.jbean;

import java.util.List;

/**
 * The user's labels, as note/label/get/ answers.
 */
public class NoteLabelGetBean {
    private List<LabelInfo> list;

    public List<LabelInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "NoteLabelGetBean{list=" + list + '}';
    }
}
