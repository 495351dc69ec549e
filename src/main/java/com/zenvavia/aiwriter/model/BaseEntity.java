/*
 * Generic response wrapper that Gson fills from the "errorCode" and "result" keys, with result
 * parsed as type E.
 */
package com.zenvavia.aiwriter.model;

import com.google.gson.annotations.SerializedName;

public class BaseEntity<E> {

    @SerializedName("errorCode")
    private int errorCode;

    @SerializedName("result")
    private E result;


    public int getErrorCode() {
        return errorCode;
    }

    public E getResult() {
        return result;
    }

    /**
     * Zero is the only success code; because the int defaults to 0, a response with no errorCode
     * key also counts as success.
     */
    public boolean isSuccess() {
        return errorCode == 0;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResult(E result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "BaseEntity{" +
                "errorCode=" + errorCode +
                ", result=" + result +
                '}';
    }
}
