/*
 * Holds one country entry for an indexable list. The name doubles as the field the list indexes
 * by. The pinyin form handed back through setFieldPinyinIndexBy is kept in its own field.
 */
package com.zenvavia.aiwriter.model.jbean;

import java.io.Serializable;

import me.yokeyword.indexablerv.IndexableEntity;

/**
 * A country or region and its calling code, listed and indexed by its name.
 */
public class CountryBean implements IndexableEntity, Serializable {
    private String name;
    private String number;
    private String pinyin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getFieldIndexBy() {
        return name;
    }

    @Override
    public void setFieldIndexBy(String indexField) {
        // Writing the index field overwrites the shown name, since both are one field.
        name = indexField;
    }

    @Override
    public void setFieldPinyinIndexBy(String pinyin) {
        this.pinyin = pinyin;
    }
}
