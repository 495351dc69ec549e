package com.zenvavia.aiwriter;

/**
 * A sign-in event on the EventBus: a code saying what happened, and what goes with it (for code
 * 110011, a verified phone number to sign in with).
 */
public class LoginEvent {
    private final int code;
    private Object data;

    public LoginEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
