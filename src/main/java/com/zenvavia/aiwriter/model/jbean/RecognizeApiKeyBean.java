/*
 * Data holder for the three string values shown in the class comment, type, id and key, with plain
 * getters and setters and a toString that prints all three; nothing checks that any is set, so
 * getters return null until filled.
 */
package com.zenvavia.aiwriter.model.jbean;

/**
 * "apiType": "typeValue",
 * "apiId": "idValue",
 * "apiKey": "keyValue"
 */

public class RecognizeApiKeyBean {
    private String apiType;
    private String apiId;
    private String apiKey;

    public String getApiId() {
        return apiId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    @Override
    public String toString() {
        return "RecognizeApiKeyBean{" +
                "apiType='" + apiType + '\'' +
                ", apiId='" + apiId + '\'' +
                ", apiKey='" + apiKey + '\'' +
                '}';
    }
}
