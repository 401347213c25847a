package com.brarilia.common.events;

/**
 * Posted when a login failed: the HTTP or backend status code and its message.
 */
public class AuthFailEvent {
    private final int code;
    private final String message;

    public AuthFailEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
