package com.midera.tqlpencomm;

/**
 * An error of the pen link, with what went wrong.
 */
public class PenError {
    private final String message;

    public PenError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PenError{" + message + '}';
    }
}
