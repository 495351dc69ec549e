/*
 * Data holder for one recognition result with the three keys named in the class comment: time,
 * language and recognized data. All are kept as strings, so the timestamp is not parsed and the
 * language is not checked; unset fields stay null and print as null in toString.
 */
package com.zenvavia.aiwriter.model.jbean;

/**
 * "recgTime": "当前时间戳",
 * "language": "语言标识",
 * "recgData": "识别结果"
 */

public class RecognizeGetBean {
    private String recgTime;
    private String language;
    private String recgData;

    public String getLanguage() {
        return language;
    }

    public String getRecgData() {
        return recgData;
    }

    public String getRecgTime() {
        return recgTime;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRecgData(String recgData) {
        this.recgData = recgData;
    }

    public void setRecgTime(String recgTime) {
        this.recgTime = recgTime;
    }

    @Override
    public String toString() {
        return "RecognizeGetBean{" +
                "recgTime='" + recgTime + '\'' +
                ", language='" + language + '\'' +
                ", recgData='" + recgData + '\'' +
                '}';
    }
}
