/*
 * STAND-IN for IndexableRecyclerView (me.yokeyword.indexablerv), which no registry here serves:
 * an item of an indexed list names the text it is indexed by.
 */
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}
