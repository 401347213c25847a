/*
 * Holds either a value or an error code with its message. Callers tell the two apart by checking
 * for Success or Error and then reading getResult, or getCode and getMessage.
 */
package com.brarilia.common.licensing;

/**
 * Result of a blocking backend call: a value or an error code with its message.
 */
public abstract class CallResult<T> {

    /**
     * Private, so only the nested Success and Error can extend CallResult, and a result is always
     * one of those two.
     */
    private CallResult() {
    }

    public static class Success<T> extends CallResult<T> {
        private final T result;

        public Success(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

    public static class Error<T> extends CallResult<T> {
        private final int code;
        private final String message;

        public Error(int code, String message) {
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
}
